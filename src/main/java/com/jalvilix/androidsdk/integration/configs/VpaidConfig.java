/*
 * Registers the VPAID plugin with BasePlugin using the path "plugins/vpaid/", the UrlParam enum
 * serialized by JalvilixConfig.enumToJson, and the vpaid plugin name.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

/**
 * VPAID configuration fetching
 *
 */
public class VpaidConfig extends BasePlugin {
    public VpaidConfig() {
        super("plugins/vpaid/", JalvilixConfig.enumToJson(JalvilixConfig.UrlParam.class),
                JalvilixConfig.PluginName.vpaid,  JalvilixConfig.UrlParam.class );
    }

    /**
     * Any call throws AbstractMethodError.
     */
    @Override
    protected String resolveValue(String url, String response, JSONObject details) {
        // No response parsing for VPAID
        throw new AbstractMethodError();
    }
}
