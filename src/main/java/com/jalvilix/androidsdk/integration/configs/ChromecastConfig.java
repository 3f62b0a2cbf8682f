/*
 * Holds the plugin section under plugins/chromecast/ and reads its appId when constructed.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class ChromecastConfig extends BasePlugin {
    public String appId;

    public ChromecastConfig() {
        super("plugins/chromecast/",
                JalvilixConfig.enumToJson(JalvilixConfig.AppIdParam.class),
                JalvilixConfig.PluginName.chromecast, JalvilixConfig.ConvivaParam.class
        );
        // Null is passed as the default, so callers must handle a null appId.
        appId = getStringOrDefault("plugins/chromecast/appId", null);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
