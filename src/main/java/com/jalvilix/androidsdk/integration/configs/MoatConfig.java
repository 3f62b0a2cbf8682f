/*
 * Reads the plugins/moat/ section and keeps its adIds object when one is configured, leaving adIds
 * null otherwise. It adds no other state or methods.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class MoatConfig extends BasePlugin {
    public JSONObject adIds;

    public MoatConfig() {
        super("plugins/moat/",
                JalvilixConfig.enumToJson(JalvilixConfig.PartnerParam.class),
                JalvilixConfig.PluginName.moat, JalvilixConfig.PartnerParam.class
        );
        // The same path is looked up twice: once to check presence and once to store the result.
        if (getConfigObject("plugins/moat/adIds") != null) {
            adIds = getConfigObject("plugins/moat/adIds");
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
