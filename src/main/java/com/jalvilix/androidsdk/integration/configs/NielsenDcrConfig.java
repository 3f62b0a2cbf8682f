/*
 * Reads the plugins/nielsendcr/ section and, only when a mapping object exists, keeps its content
 * and ad sub-objects. Both fields stay null otherwise.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class NielsenDcrConfig extends BasePlugin {
    public JSONObject contentMapping, adMapping;

    public NielsenDcrConfig() {
        super("plugins/nielsendcr/",
                JalvilixConfig.enumToJson(JalvilixConfig.AppInfoParam.class),
                JalvilixConfig.PluginName.nielsendcr, JalvilixConfig.AppInfoParam.class
        );

        // Presence is checked only for mapping itself, not for its content and ad entries.
        if (getConfigObject("plugins/nielsendcr/mapping") != null) {
            contentMapping = getConfigObject("plugins/nielsendcr/mapping/content");
            adMapping = getConfigObject("plugins/nielsendcr/mapping/ad");
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
