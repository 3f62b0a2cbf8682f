/*
 * Holds the plugins/comscorevce/ section and fills in device values on request. populateDeviceInfo
 * writes the Android ID, a fixed "a" implementation type, the platform name "android" and the
 * device name from Build. These writes overwrite any configured values for those keys on every
 * call.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONObject;

@SuppressWarnings("ResourceType")
public class ComscoreVceConfig extends BasePlugin {
    public ComscoreVceConfig() {
        super("plugins/comscorevce/",
                JalvilixConfig.enumToJson(JalvilixConfig.GoogleAnalyticsParam.class),
                JalvilixConfig.PluginName.comscorevce, JalvilixConfig.GoogleAnalyticsParam.class
        );
    }

    public void populateDeviceInfo(Context context) {
        // Without a context the secure ID can't be read, so the call logs an error and writes
        // nothing.
        if (context == null) {
            Logger.logError(CONFIG_TAG, "Context became null");
            return;
        }

        setValue(JalvilixConfig.GoogleAnalyticsParam.did_x.toString(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setValue(JalvilixConfig.GoogleAnalyticsParam.impl_type.toString(), "a");
        setValue(JalvilixConfig.GoogleAnalyticsParam.platform.toString(), "android");
        setValue(JalvilixConfig.GoogleAnalyticsParam.device.toString(), Build.DEVICE);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
