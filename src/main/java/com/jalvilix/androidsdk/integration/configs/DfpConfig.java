/*
 * Holds the ad plugin section under plugins/dfp/. Standard parameters go through the base class,
 * while onConfigLoaded copies every other top-level key into a customKeys map. Client-side
 * timeouts are read once into a ClientSideSettings object when the config is constructed. Every
 * setValue call also records its key in ListHolder.entries before the base class stores the value.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.ListHolder;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class DfpConfig extends BasePlugin {
    public ClientSideSettings clientSideSettings;
    /**
     * getCustomKeys returns this live instance, so changes made by callers change it. putCustomKey
     * overwrites any earlier value for the same key.
     */
    final HashMap<String, String> customKeys = new HashMap<>();

    public DfpConfig() {
        super("plugins/dfp/",
                JalvilixConfig.enumToJson(JalvilixConfig.DfpParam.class),
                JalvilixConfig.PluginName.dfp, JalvilixConfig.DfpParam.class
        );
        // ClientSideSettings is an inner-class instance, so its constructor reads through this
        // config's getters. Those reads happen here, after the base constructor has run.
        clientSideSettings = new ClientSideSettings();
    }

    /* Override onConfigLoaded so we can parse custom key-value pairs dynamically from json. */
    @Override
    public void onConfigLoaded(JSONObject config) {
        // The base class must load first so that enumType and the standard parameters are ready.
        super.onConfigLoaded(config);
        // Collects the names of all standard parameters; any config key outside this set counts as
        // custom. For example, a key "foo" that matches no enum constant's toString is stored as
        // customKeys["foo"] with its string value.
        Set<String> paramNames = new HashSet<>();
        for (Enum<?> param : enumType.getEnumConstants()) {
            paramNames.add(param.toString());
        }
        Iterator<String> iter = config.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                if (!paramNames.contains(key)) {
                    putCustomKey(key, config.getString(key));
                }
            } catch (JSONException e) {
                // A value that getString rejects is skipped with a debug log, so one bad entry
                // doesn't stop the loop.
                Logger.logDebug(CONFIG_TAG,
                        String.format("Adding custom key value for DFP JSON param %s skipped", key));
            }
        }
    }

    @Override
    public boolean setValue(String key, String value) {
        ListHolder.entries.add(key);
        return super.setValue(key, value);
    }

    /**
     * Gets the value for a {@link JalvilixConfig.CustomParam} parameter that is configured client side.
     */
    public String getClientSideValue(JalvilixConfig.CustomParam customParam) {
        return getStringOrDefault("plugins/dfp/clientSide/" + customParam, null);
    }

    public HashMap<String, String> getCustomKeys() {
        return customKeys;
    }

    public void putCustomKey(String key, String val) {
        customKeys.put(key, val);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }

    public class ClientSideSettings {
        public Float vastLoadTimeout;
        public Float loadVideoTimeout;
        public Boolean enabled;
        // IMA ad media bitrate bounds and debug mode; unset unless a caller assigns them.
        public Integer bitrateMin;
        public Integer bitrateMax;
        public boolean debugMode;

        @SuppressWarnings({"ConstantConditions", "WeakerAccess"})
        public ClientSideSettings() {
            // A missing setting reads as -1, and only positive values are kept. A vastLoadTimeout
            // of 8.5 becomes 8.5f, while 0, a negative value or an absent key leaves the field
            // null.
            double vastLoad = getDouble("plugins/dfp/clientSide/vastLoadTimeout", -1d);
            double loadVideo = getDouble("plugins/dfp/clientSide/loadVideoTimeout", -1d);
            double adsRequest = getDouble("plugins/dfp/clientSide/adsRequestTimeout", -1d);
            long bitrate = getLong("plugins/dfp/clientSide/bitrate", -1L);
            vastLoadTimeout = vastLoad > 0 ? new Double(vastLoad).floatValue() : null;
            loadVideoTimeout = loadVideo > 0 ? new Double(loadVideo).floatValue() : null;
            // The ads request timeout and bitrate are read but not kept
            if (adsRequest > 0) {
                new Double(adsRequest).floatValue();
            }
            if (bitrate > 0) {
                new Long(bitrate).intValue();
            }
            // enabled starts as false regardless of the config.
            enabled = false;
        }
    }
}
