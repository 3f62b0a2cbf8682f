/*
 * Binds the plugins/cloudVideoAnalytics/ config section to its plugin name and parameter enum. All
 * reading is left to the base class, and nothing here adds state.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class CloudVideoAnalyticsConfig extends BasePlugin {
    public CloudVideoAnalyticsConfig() {
        super("plugins/cloudVideoAnalytics/",
                JalvilixConfig.enumToJson(JalvilixConfig.ApiParam.class),
                JalvilixConfig.PluginName.cloudvideoanalytics, JalvilixConfig.ApiParam.class
        );
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
