/*
 * Reads the plugins/googleanalytics/ mapping at construction into a custom dimension object, a
 * dimension context object and a custom metric object. It then answers per-event index lookups
 * from them, using a fallback value supplied by the caller.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class GoogleAnalyticsConfig extends BasePlugin {
    public JSONObject customDimensions, customMetrics, customDimensionContext;

    public GoogleAnalyticsConfig() {
        super("plugins/googleanalytics/",
                JalvilixConfig.enumToJson(JalvilixConfig.TrackerParam.class),
                JalvilixConfig.PluginName.googleanalytics, JalvilixConfig.TrackerParam.class
        );

        // All three fields stay null unless the mapping exists. The context object sits inside the
        // customDimension object, so customDimensions also contains a context key.
        if (getConfigObject("plugins/googleanalytics/mapping") != null) {
            customDimensions = getConfigObject(
                    "plugins/googleanalytics/mapping/customDimension");
            customDimensionContext = getConfigObject(
                    "plugins/googleanalytics/mapping/customDimension/context");
            customMetrics = getConfigObject(
                    "plugins/googleanalytics/mapping/customMetric");
        }
    }

    public int getCustomDimension(JalvilixConfig.VideoSecondsEvent e, int defaultVal) {
        // optInt also parses numeric strings, so an entry of "4" returns 4. A missing or
        // non-numeric entry, or no mapping at all, returns defaultVal.
        return customDimensions == null ? defaultVal : customDimensions.optInt(e.toString(), defaultVal);
    }

    public int getCustomMetric(JalvilixConfig.VideoEvent e, int defaultVal) {
        return customMetrics == null ? defaultVal : customMetrics.optInt(e.toString(), defaultVal);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
