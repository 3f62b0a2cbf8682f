/*
 * Wraps the plugins/comscore/ section and stores its mapping object at construction.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class ComscoreConfig extends BasePlugin {
    public JSONObject mapping;

    public ComscoreConfig() {
        super("plugins/comscore/",
                JalvilixConfig.enumToJson(JalvilixConfig.ComscoreParam.class),
                JalvilixConfig.PluginName.comscore, JalvilixConfig.ComscoreParam.class
        );
        // Unlike several other configs, no presence check is made here, so mapping holds whatever
        // the lookup yields.
        mapping = getConfigObject("plugins/comscore/mapping");
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
