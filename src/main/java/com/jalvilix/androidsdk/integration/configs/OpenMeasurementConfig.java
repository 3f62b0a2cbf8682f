/*
 * Reads the plugins/openMeasurement/ section into five strings at construction. Built-in defaults
 * are passed for the partner version, partner name, namespace and script service URL.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class OpenMeasurementConfig extends BasePlugin {
    public String partnerVersion, partnerName, namespace, omidJsServiceUrl, omidApiVersion;

    public OpenMeasurementConfig() {
        super("plugins/openMeasurement/",
                JalvilixConfig.enumToJson(JalvilixConfig.ReservedParam.class),
                JalvilixConfig.PluginName.openmeasurement, JalvilixConfig.ReservedParam.class
        );
        partnerVersion = getStringOrDefault(
                "plugins/openMeasurement/partnerVersion", "3.0.0");
        // partnerName and namespace share the same default, so an unconfigured namespace equals
        // the default partner name.
        partnerName = getStringOrDefault("plugins/openMeasurement/partnerName", "examplepartner");
        namespace = getStringOrDefault("plugins/openMeasurement/namespace", "examplepartner");
        omidJsServiceUrl = getStringOrDefault("plugins/openMeasurement/omidJsServiceUrl",
                "https://cdn.videosdk.example/omsdk/android/1.3.28/omsdk_v1.js");
        // This is the only field with a null default, so callers must allow for an unset API
        // version.
        omidApiVersion = getStringOrDefault("plugins/openMeasurement/omidApiVersion", null);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
