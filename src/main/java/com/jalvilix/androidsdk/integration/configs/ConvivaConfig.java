package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ConvivaConfig extends BasePlugin {
    public JSONObject mapping, contextMapping;
    public boolean isLive;
    public String customerKey, gatewayUrl;

    @SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
    public ConvivaConfig() {
        super("plugins/conviva/",
                JalvilixConfig.enumToJson(JalvilixConfig.ConvivaParam.class),
                JalvilixConfig.PluginName.conviva, JalvilixConfig.ConvivaParam.class
        );
        // A missing mapping gives an empty JSONObject, never null.
        mapping = getJsonObjectOrDefault("plugins/conviva/mapping", new JSONObject());
        contextMapping = getJsonObjectOrDefault("plugins/conviva/mapping/context", new JSONObject());
        // customKey and gatewayUrl stay null when they are not configured.
        customerKey = getString("plugins/conviva/customerKey", null);
        gatewayUrl = getString("plugins/conviva/gatewayUrl", null);
        isLive = getBoolean("plugins/conviva/isLive", false);
        // The log level is read but not kept.
        getString("plugins/conviva/logLevel", null);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
