/*
 * Binds the nested plugins/heartbeat/nielsen/ section to its plugin name and parameter enum. The
 * heartbeat config creates one of these as a field, and it exposes no fields of its own.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class NielsenHeartbeatConfig extends BasePlugin {

    public NielsenHeartbeatConfig() {
        super("plugins/heartbeat/nielsen/", JalvilixConfig.enumToJson(JalvilixConfig.AdParam.class),
                JalvilixConfig.PluginName.heartbeatNielsen, JalvilixConfig.AdParam.class);
        if (getConfigObject("plugins/heartbeat/nielsen/mapping") != null) {
            getConfigObject("plugins/heartbeat/nielsen/mapping");
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
