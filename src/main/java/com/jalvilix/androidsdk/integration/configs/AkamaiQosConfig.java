/*
 * Reads the plugin settings under plugins/akamaiqos/ and keeps the mapping object when one is
 * configured; otherwise mapping stays null.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class AkamaiQosConfig extends BasePlugin {
    public JSONObject mapping;

    public AkamaiQosConfig() {
        super("plugins/akamaiqos/", JalvilixConfig.enumToJson(JalvilixConfig.ConfigParam.class),
                JalvilixConfig.PluginName.akamaiqos, JalvilixConfig.ConfigParam.class);
        // The same path is looked up twice: once to test for presence and once to store the
        // result.
        if (getConfigObject("plugins/akamaiqos/mapping") != null) {
            mapping = getConfigObject("plugins/akamaiqos/mapping");
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
