/*
 * Reads one analytics plugin's settings under plugins/adobeExperienceConfig/, all at construction
 * time. A log level is always read. Only when a mapping object is present are the ad, chapter and
 * video context objects pulled out and the four per-level mapping objects copied into one
 * mappingObject keyed adBreak, ad, video and chapter. Without a mapping, all of those fields stay
 * null.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.BasePlugin;
import com.jalvilix.androidsdk.util.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeExperienceConfig extends BasePlugin {
    public JSONObject mappingObject, adContext, chapterContext, videoContext;
    public Map<String, String> parameterMap;
    public Map<String, String> eventMap;
    /**
     * This initializer runs after the super constructor returns, so version is 0 once construction
     * finishes.
     */
    public Integer version = 0;
    // An index into the Adobe logging modes; fixed metadata that replaces the mapped primary or
    // fallback metadata when an app sets it.
    public Integer logLevel;
    public Map<String, String> primaryMetadataOverride, fallbackMetadataOverride;

    public AdobeExperienceConfig() {
        super("plugins/adobeExperienceConfig/",
                JalvilixConfig.enumToJson(JalvilixConfig.AdobeParam.class),
                JalvilixConfig.PluginName.adobeExperience, JalvilixConfig.AdobeParam.class);
        // The long result is narrowed to int, so a stored 2 becomes 2. The value 0 is passed as
        // the default.
        logLevel = (int) getLong("plugins/adobeExperienceConfig/logLevel", 0);

        if (getConfigObject("plugins/adobeExperienceConfig/mapping") != null) {
            adContext = getConfigObject(
                    "plugins/adobeExperienceConfig/mapping/ad/context");
            chapterContext = getConfigObject(
                    "plugins/adobeExperienceConfig/mapping/chapter/context");
            videoContext = getConfigObject(
                    "plugins/adobeExperienceConfig/mapping/video/context");
            // mappingObject is created only inside this branch, so putMapping must not run before
            // it exists.
            mappingObject = new JSONObject();
            putMapping("adBreak", "plugins/adobeExperienceConfig/mapping/adBreak");
            putMapping("ad", "plugins/adobeExperienceConfig/mapping/ad");
            putMapping("video", "plugins/adobeExperienceConfig/mapping/video");
            putMapping("chapter", "plugins/adobeExperienceConfig/mapping/chapter");
        }
    }

    /**
     * Copies the object found at path under tag. A missing object adds no key, and a put failure
     * is logged instead of aborting construction.
     */
    private void putMapping(String tag, String path) {
        JSONObject mapping = getConfigObject(path);
        if (mapping != null) {
            try {
                mappingObject.put(tag, mapping);
            } catch (JSONException e) {
                Logger.logWarning("TAG", "Unable to parse config obj: " + tag + "->" + path);
            }
        }
    }

    protected String resolveValue(String key, String value, JSONObject json) {
        throw new AbstractMethodError();
    }
}
