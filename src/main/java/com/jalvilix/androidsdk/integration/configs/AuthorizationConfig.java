/*
 * Answers whether a named authorization is switched on by looking up its entry under
 * restrictions/authorizations/ in the loaded config.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONObject;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class AuthorizationConfig extends BasePlugin {
    public AuthorizationConfig() {
        super("restrictions/authorizations/",
                JalvilixConfig.enumToJson(JalvilixConfig.AuthParam.class),
                JalvilixConfig.PluginName.auth, JalvilixConfig.AuthParam.class);
    }

    /**
     * Return true if this authorization is enabled in the config
     */
    public boolean isAuthorizationEnabled(JalvilixConfig.AuthParam auth) {
        // Only the text "yes", in any case, counts: "YES" gives true, while "true", "no" or the
        // "no" passed as default give false. A null result, or any NullPointerException from the
        // lookup, is logged and reported as false.
        try {
            String enabled = getStringOrDefault("restrictions/authorizations/" + auth, "no");
            return enabled.equalsIgnoreCase("yes");
        } catch (NullPointerException np) {
            Logger.logError(CONFIG_TAG, "Configuration exception, isAuthorizationEnabled() failed "
                    + auth + "\t" + np.getMessage());
            return false;
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
