/*
 * Turns the plugins/freewheel/ section into a settings JSON object. getSettingsJson walks every
 * FreewheelParam and keys each value by the param's value field. It drops values that still hold
 * their placeholder and adds the custom object when one exists.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FreewheelConfig extends BasePlugin {
    public FreewheelConfig() {
        super("plugins/freewheel/",
                JalvilixConfig.enumToJson(JalvilixConfig.FreewheelParam.class),
                JalvilixConfig.PluginName.freewheel, JalvilixConfig.FreewheelParam.class);
    }

    /**
     * Returns a JSONObject containing the custom freewheel params from the config.
     */
    public JSONObject getCustomParams() {
        return getConfigObject("plugins/freewheel/custom/");
    }

    /**
     * Builds FreeWheel Settings JSON
     *
     * @return a freewheel settings json object
     */
    public JSONObject getSettingsJson() {
        JSONObject json = new JSONObject();
        try {
            for (JalvilixConfig.FreewheelParam param : JalvilixConfig.FreewheelParam.values()) {
                // For a param whose toString is x, a value of "[x]" counts as the placeholder.
                String value = getStringByKey(param.toString());
                String paramPlaceholder = "[" + param.toString() + "]";
                // Do not add a setting if the param still holds its placeholder String
                if (value != null && value.equals(paramPlaceholder)) {
                    continue;
                }
                // A put with a null value removes the key rather than adding it, so unset params
                // are left out as well.
                json.put(param.value, value);
            }
            if (getCustomParams() != null) {
                json.put("custom", getCustomParams());
            }
        } catch (JSONException e) {
            // A put failure stops the loop, but the partly built object is still returned.
            Logger.logError(CONFIG_TAG, "JSON Exception when creating FW Settings JSON");
        }
        return json;
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
