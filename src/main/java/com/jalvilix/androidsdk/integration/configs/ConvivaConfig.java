/*
 * Reads the plugins/conviva/ section at construction into public fields: two mapping objects, a
 * customer key, a gateway URL and a live flag that defaults to false.
 */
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
        // A fresh empty JSONObject is passed as the default for both mappings. The context mapping
        // is read from a path nested inside the main mapping, so its data also appears within
        // mapping.
        mapping = getObjectOrDefault("plugins/conviva/mapping", new JSONObject());
        contextMapping = getObjectOrDefault("plugins/conviva/mapping/context", new JSONObject());
        customerKey = getStringOrDefault("plugins/conviva/customerKey", null);
        gatewayUrl = getStringOrDefault("plugins/conviva/gatewayUrl", null);
        isLive = getBoolean("plugins/conviva/isLive", false);
        getStringOrDefault("plugins/conviva/logLevel", null);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
