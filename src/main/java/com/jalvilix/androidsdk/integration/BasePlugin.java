/*
 * Reads and writes values in the shared JSON config tree that JalvilixConfig.getJsonConfig
 * returns, addressing them by slash-separated paths such as "a/b/c". Each getter walks every
 * segment but the last as a nested object and reads the last segment as the value, falling back to
 * a default when any step is missing. A subclass passes a path prefix, and config, isEnabled,
 * getStringByKey and setValue all work on the object found at that prefix. setValue writes
 * straight into the shared tree.
 */
package com.jalvilix.androidsdk.integration;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvilix.androidsdk.util.KeyUtils;
import com.jalvilix.androidsdk.util.Logger;

public abstract class BasePlugin {
    public JSONObject config;
    private String prefix;
    public static String CONFIG_TAG = "JalvilixConfig";
    public Class<? extends Enum<?> >enumType;


    /**
     * config starts as playerCfg and is replaced by the object at prefix in the shared tree when
     * one exists, so a subclass sees its own section whenever it is configured.
     */
    public BasePlugin(String prefix, JSONObject playerCfg, JalvilixConfig.PluginName pluginName, Class<? extends Enum<?>> enumType) {
        this.config = playerCfg;
        JSONObject plugin = getConfigObject(prefix);
        if (plugin != null) {
            this.config = plugin;
        }
        this.prefix = prefix;
        this.enumType = enumType;
    }

    /**
     * Example: "a/b" reads conf.optJSONObject("a").optDouble("b", d), and a missing "a" or "b"
     * gives defaultValue.
     */
    protected double getDouble(String represent, double defaultValue) {
        String [] keys = represent.split("/");

        JSONObject conf = JalvilixConfig.getJsonConfig();

        for (int i = 0; i < keys.length - 1; i++) {
            if (conf == null) {
                return defaultValue;
            }
            conf = conf.optJSONObject(keys[i]);
        }

        if (conf == null) {
            return defaultValue;
        }

        return conf.optDouble(keys[keys.length - 1], defaultValue);
    }

    /**
     * Same walk as getDouble, but optLong truncates a fractional number to its long value.
     */
    protected long getLong(String represent, long defaultValue) {
        String [] keys = represent.split("/");

        JSONObject conf = JalvilixConfig.getJsonConfig();

        for (int i = 0; i < keys.length - 1; i++) {
            if (conf == null) {
                return defaultValue;
            }
            conf = conf.optJSONObject(keys[i]);
        }

        if (conf == null) {
            return defaultValue;
        }

        return conf.optLong(keys[keys.length - 1], defaultValue);
    }

    /**
     * Unlike the numeric getters, an empty object at the parent path also yields defaultValue, as
     * does a missing key. The null fallback of optString is what tells a missing key apart from
     * any stored string.
     */
    protected String getStringOrDefault(String represent, String defaultValue) {
        String [] keys = represent.split("/");

        JSONObject conf = JalvilixConfig.getJsonConfig();

        // The loop stops as soon as a segment is missing, leaving conf null.
        for (int i = 0; i < keys.length - 1 && conf != null; i++) {
            conf = conf.optJSONObject(keys[i]);
        }

        String value = null;
        if (conf != null && conf.length() != 0) {
            value = conf.optString(keys[keys.length - 1], null);
        }

        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    protected abstract String resolveValue(String key, String value, JSONObject json);

    /**
     * Called once the config tree is loaded, with this plugin's config object.
     */
    public void onConfigLoaded(JSONObject config) {
    }

    /**
     * Returns null unless every segment resolves and the last one names a JSON object; a string or
     * number there also gives null.
     */
    protected JSONObject getConfigObject(String represent) {
        String [] keys = represent.split("/");

        JSONObject conf = JalvilixConfig.getJsonConfig();

        for (int i = 0; i < keys.length - 1 && conf != null; i++) {
            conf = conf.optJSONObject(keys[i]);
        }

        JSONObject result = null;
        if (conf != null) {
            result = conf.optJSONObject(keys[keys.length - 1]);
        }

        if (result == null) {
            return null;
        }

        return result;
    }

    protected JSONObject getObjectOrDefault(String represent, JSONObject defaultValue) {
        JSONObject value;
        value = getConfigObject(represent);

        if (value != null) {
            return value;
        }

        return defaultValue;
    }

    /**
     * Unlike the getters, every segment of represent, including the last, must name an object, and
     * jsonKey is put into that innermost object. represent is therefore the object's path, not the
     * value's. Returns false when a segment is missing or put throws.
     */
    protected boolean setString(String represent, String jsonKey, String newValue) {
        String [] keys = represent.split("/");

        JSONObject conf = JalvilixConfig.getJsonConfig();

        for (String key : keys) {
            if (conf == null) {
                return false;
            }
            conf = conf.optJSONObject(key);
        }

        if (conf != null) {
            try {
                conf.put(jsonKey, newValue);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    protected boolean getBoolean(String represent, boolean defaultValue) {
        String [] keys = represent.split("/");

        JSONObject conf = JalvilixConfig.getJsonConfig();

        for (int i = 0; i < keys.length - 1; i++) {
            if (conf == null) {
                return defaultValue;
            }
            conf = conf.optJSONObject(keys[i]);
        }

        if (conf == null) {
            return defaultValue;
        }

        return conf.optBoolean(keys[keys.length - 1], defaultValue);
    }

    /**
     * The prefix is joined to key without a separator, so it must end with "/" for key to become
     * its own segment. String.split drops trailing empty strings, so that same prefix still works
     * as an object path in isEnabled and setString.
     */
    public String getStringByKey(String key) {
        return getStringOrDefault(this.prefix + key, null);
    }

    /**
     * The parameter's value escaped for use inside a JSON string literal; null when unset.
     */
    public String escapeValue(String key) {
        String value = getStringByKey(key);
        if (value == null) {
            return null;
        }
        // quote wraps the escaped text in double quotes, and substring strips them; for example
        // a"b becomes "a\"b" and the method returns a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Adds a placeholder for each constant whose toString is not already a key, e.g. constant X
     * gets "X": "[X]"; existing keys are left untouched.
     */
    public void addMissingEnumEntries(JSONObject jsonObject) {
        Enum[] enumConstants = (Enum[]) enumType.getEnumConstants();
        for (Enum enumVal : enumConstants) {
            String s = enumVal.toString();
            if (!jsonObject.has(s)) {
                String key = "[" + s + "]";
                try {
                    jsonObject.put(s, key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logError(JalvilixConfig.TAG, "Unable to set the new entry for the plugin");
                }
            }
        }
    }

    public boolean isEnabled() {
        return getConfigObject(this.prefix) != null;
    }

    /**
     * Returns false when the plugin section is missing or its isBlocked value is the string
     * "true"; otherwise the write goes into the shared tree.
     */
    public boolean setValue(String key, String value) {
        if (isEnabled()) {
            if (getStringOrDefault(this.prefix +"isBlocked", "false").equals("true")) {
                return false;
            }
            // keys that have a counterpart form are written under both forms
            if (KeyUtils.isPrimaryKey(key) || KeyUtils.isSecondaryKey(key)) {
                String k = KeyUtils.isPrimaryKey(key) ? KeyUtils.toSecondaryKey(key) : KeyUtils.toPrimaryKey(key);
                // && skips the second write when the first fails, so true means both forms were
                // written.
                return setString(this.prefix, key, value) && setString(this.prefix, k, value);
            }
            return setString(this.prefix, key, value);
        }
        Logger.logError(JalvilixConfig.TAG, getClass() + " is not enabled");
        return false;
    }
}
