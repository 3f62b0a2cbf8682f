package com.jalvilix.androidsdk.integration.configs;

import android.os.Build;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.integration.SdkInfo;

import org.json.JSONObject;

/**
 * Open Pixel settings that are completed from device data when populateDeviceInfo is called.
 */
public class OpenPixelConfig extends BasePlugin {
    public OpenPixelConfig() {
        super("plugins/openpixel/",
                JalvilixConfig.enumToJson(JalvilixConfig.DvParam.class),
                JalvilixConfig.PluginName.openpixel, JalvilixConfig.DvParam.class
        );
    }

    /**
     * Populate the data with missing defaults and values from the device.
     */
    public void populateDeviceInfo() {
        // Only put "ximpid" setting if it doesn't exist (default setting)
        String ximpid = getStringByKey(JalvilixConfig.DvParam.ximpid.toString());
        // A missing or empty ximpid becomes "NA", while a configured value is kept.
        if (ximpid == null || ximpid.equalsIgnoreCase("")) {
            setValue(JalvilixConfig.DvParam.ximpid.toString(), "NA");
        }
        // The model and SDK version always overwrite whatever the config holds.
        setValue(JalvilixConfig.DvParam.dv_type.toString(), Build.MODEL);
        setValue(JalvilixConfig.DvParam.dv_sdk.toString(), SdkInfo.getVersion());
        // Only put "dv_app" setting if it doesn't exist (default setting)
        String dv_app = getStringByKey(JalvilixConfig.DvParam.dv_app.toString());
        if (dv_app == null || dv_app.equalsIgnoreCase("")) {
            setValue(JalvilixConfig.DvParam.dv_app.toString(), "NA");
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
