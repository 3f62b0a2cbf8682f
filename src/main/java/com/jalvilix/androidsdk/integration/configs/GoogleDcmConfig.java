/*
 * Binds the plugins/googledcm/ config section to its plugin name and to a parameter enum passed in
 * both JSON and class form. It adds no fields or methods.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class GoogleDcmConfig extends BasePlugin {
    public GoogleDcmConfig() {
        super("plugins/googledcm/",
                JalvilixConfig.enumToJson(JalvilixConfig.NielsenParam.class),
                JalvilixConfig.PluginName.googledcm, JalvilixConfig.NielsenParam.class
        );
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
