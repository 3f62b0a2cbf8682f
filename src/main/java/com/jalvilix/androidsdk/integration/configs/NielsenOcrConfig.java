/*
 * Adds device details to the plugins/nielsenocr/ section. On every call, populateDeviceInfo sets a
 * fixed app_id, a device group chosen by screen class, a fixed platform code and the Android ID.
 * It writes "NA" for C9 and the advertising ID only when they are missing or empty, so configured
 * values survive.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.content.Context;
import android.provider.Settings;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.MiscUtils;

import org.json.JSONObject;

public class NielsenOcrConfig extends BasePlugin {
    public NielsenOcrConfig() {
        super("plugins/nielsenocr/",
                JalvilixConfig.enumToJson(JalvilixConfig.SessionParam.class),
                JalvilixConfig.PluginName.nielsenocr, JalvilixConfig.SessionParam.class
        );
    }

    /**
     * Populates this object with device information including {@link JalvilixConfig.SessionParam}.
     *
     * @param context An application or activity context.
     */
    @SuppressWarnings("ResourceType")
    public void populateDeviceInfo(Context context) {
        // Without a context there is no screen check or Android ID, so the method logs an error
        // and leaves every value untouched.
        if (context == null) {
            Logger.logError(CONFIG_TAG, "Context became null");
            return;
        }

        setValue(JalvilixConfig.SessionParam.app_id.toString(), "YOUR_NIELSEN_APP_ID");
        // Tablets get "TAB" and every other device gets "PHN".
        if (MiscUtils.isTablet(context)) {
            setValue(JalvilixConfig.SessionParam.device_group.toString(), "TAB");
        } else {
            setValue(JalvilixConfig.SessionParam.device_group.toString(), "PHN");
        }
        // Only put "C9" setting if it doesn't exist (default setting)
        String c9 = getStringByKey(JalvilixConfig.SessionParam.C9.toString());
        if (c9 == null || c9.equalsIgnoreCase("")) {
            setValue(JalvilixConfig.SessionParam.C9.toString(), "NA");
        }
        // Unlike C9, platform is written unconditionally.
        setValue(JalvilixConfig.SessionParam.platform.toString(), "MBL");
        // Only put "did_google_adv_id" setting if it doesn't exist (default setting)
        String ggId = getStringByKey(JalvilixConfig.SessionParam.did_google_adv_id.toString());
        if (ggId == null || ggId.equalsIgnoreCase("")) {
            setValue(JalvilixConfig.SessionParam.did_google_adv_id.toString(), "NA");
        }
        // The Android ID is read on every call, so it always replaces any configured value.
        setValue(JalvilixConfig.SessionParam.did_android_id.toString(), Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        setValue(JalvilixConfig.SessionParam.app_id.toString(), "YOUR_NIELSEN_APP_ID");
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
