/*
 * Registers the config section under the api/ prefix with its plugin name and parameter enum,
 * passing the enum's JSON form to the base. It adds no fields or methods.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class ApiConfig extends BasePlugin {

    public ApiConfig() {
        super("api/",
                JalvilixConfig.enumToJson(JalvilixConfig.ChromecastParam.class),
                JalvilixConfig.PluginName.api, JalvilixConfig.ChromecastParam.class);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
