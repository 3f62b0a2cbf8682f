/*
 * Reads the plugins/pal/ section into public fields when constructed. A default is passed for
 * every field except ppid, whose default is null.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;

import org.json.JSONObject;

public class PalConfig extends BasePlugin {
    public String descriptionUrl;
    public String ppid;
    public Double nonceTimeout;
    public Double noncePeriod;
    public long expectedVideoPlayerHeight;
    public long expectedVideoPlayerWidth;

    public PalConfig() {
        super("plugins/pal/",
                JalvilixConfig.enumToJson(JalvilixConfig.ReservedKeys.class),
                JalvilixConfig.PluginName.pal, JalvilixConfig.ReservedKeys.class
        );
        descriptionUrl = getStringOrDefault(
                "plugins/pal/description_url", "https://www.videosdk.example");
        ppid = getStringOrDefault("plugins/pal/ppid", null);
        // The defaults are 5 for the nonce timeout and 240 for the nonce period, passed as boxed
        // Doubles.
        nonceTimeout = getDouble("plugins/pal/nonceTimeout", new Double(5));
        noncePeriod = getDouble("plugins/pal/noncePeriod", new Double(240));
        // The expected player size defaults to 640 wide by 480 high.
        expectedVideoPlayerHeight = getLong(
                "plugins/pal/expectedVideoPlayerHeight", 480L);
        expectedVideoPlayerWidth = getLong(
                "plugins/pal/expectedVideoPlayerWidth", 640L);
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
