/*
 * Reads the plugins/nielsentvr/ section and keeps its mapping object when one is configured.
 * Otherwise mapping stays null, and nothing else is added.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class NielsenTvrConfig extends BasePlugin {
    public JSONObject mapping;

    public NielsenTvrConfig() {
        super("plugins/nielsentvr/",
                JalvilixConfig.enumToJson(JalvilixConfig.AppParam.class),
                JalvilixConfig.PluginName.nielsentvr, JalvilixConfig.AppParam.class
        );

        // The same path is looked up twice: the first lookup tests presence and the second stores
        // the object.
        if (getConfigObject("plugins/nielsentvr/mapping") != null) {
            mapping = getConfigObject("plugins/nielsentvr/mapping");
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
