/*
 * Reads the plugins/heartbeat/ section at construction. When a mapping object exists, it sets the
 * chapter and ad flags and extracts the ad, chapter and video contexts. It then gathers the four
 * per-level mappings into one mappings object keyed adBreak, ad, video and chapter. It also owns a
 * nested config for a sub-section of the same prefix.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatConfig extends BasePlugin {
    /**
     * These field initializers run after the base constructor returns and before the constructor
     * body below.
     */
    public boolean trackingEnabled = true;
    public boolean debugMode = false;
    public boolean heartbeatActive;
    public NielsenHeartbeatConfig nielsenConfig = new NielsenHeartbeatConfig();
    /* Configurable contexts */
    public JSONObject adContext, chapterContext, videoContext, mappings;
    /**
     * heartbeatEnabled and heartbeatActive are never set here, so they stay false. chapterEnabled
     * and adEnabled default to true only when a mapping exists, and stay false without one.
     */
    public boolean chapterEnabled, adEnabled, heartbeatEnabled;

    public HeartbeatConfig() {
        super("plugins/heartbeat/", JalvilixConfig.enumToJson(JalvilixConfig.HeartbeatParam.class),
                JalvilixConfig.PluginName.heartbeat, JalvilixConfig.HeartbeatParam.class);

        if (getConfigObject("plugins/heartbeat/mapping") != null) {
            chapterEnabled = getBoolean("plugins/heartbeat/mapping/chapter/enabled", true);
            adEnabled = getBoolean("plugins/heartbeat/mapping/ad/enabled", true);
            adContext = getConfigObject(
                    "plugins/heartbeat/mapping/ad/context");
            chapterContext = getConfigObject(
                    "plugins/heartbeat/mapping/chapter/context");
            videoContext = getConfigObject(
                    "plugins/heartbeat/mapping/video/context");
            mappings = new JSONObject();
            putMapping("adBreak", "plugins/heartbeat/mapping/adBreak");
            putMapping("ad", "plugins/heartbeat/mapping/ad");
            putMapping("video", "plugins/heartbeat/mapping/video");
            putMapping("chapter", "plugins/heartbeat/mapping/chapter");
        }
    }

    /**
     * This method is called only after mappings is created. A missing object at path adds no key.
     */
    private void putMapping(String tag, String path) {
        JSONObject mapping = getConfigObject(path);
        if (mapping != null) {
            try {
                mappings.put(tag, mapping);
            } catch (JSONException e) {
                Logger.logWarning(CONFIG_TAG, "Unable to parse config obj: " + tag + "->" + path);
            }
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
