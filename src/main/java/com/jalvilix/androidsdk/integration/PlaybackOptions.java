/*
 * Collects per-playback settings: content title and description, start position, start event id,
 * mute and autoplay flags, plus two free-form JSON objects. toString renders them as indented
 * JSON. Instances come only from create, because the constructor is private.
 */
package com.jalvilix.androidsdk.integration;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackOptions {
    /**
     * Nothing in this class sets ready or loaded; isReady and isLoaded only report them.
     */
    protected boolean ready = false;
    protected boolean loaded = false;
    /**
     * ContentInfo and VideoInfo are non-static inner classes, so their instances are created here,
     * bound to this PlaybackOptions.
     */
    public final ContentInfo contentInfo = new ContentInfo();
    public final VideoInfo videoInfo = new VideoInfo();
    public JSONObject customData = new JSONObject();
    public JSONObject chromecastUserData = new JSONObject();

    // Developer should use PlaybackOptions.create()
    private PlaybackOptions() {
    }

    public static PlaybackOptions create() {
        return new PlaybackOptions();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public String toString() {
        JSONObject playbackOptions = new JSONObject();
        JSONObject contentData = new JSONObject();
        JSONObject videoData = new JSONObject();
        // The empty string is returned if any put or the serialization throws JSONException.
        String jsonText = "";

        try {
            contentData.put("description", this.contentInfo.description);
            contentData.put("title", this.contentInfo.title);
            playbackOptions.put("contentInfo", contentData);

            // autoPlay is not written, so it never appears in the output.
            videoData.put("startFromInSec", this.videoInfo.startFromInSec);
            videoData.put("startFromEventId", this.videoInfo.startFromEventId);
            videoData.put("isMute", this.videoInfo.isMute);
            playbackOptions.put("videoInfo", videoData);
            playbackOptions.put("customData", this.customData);
            playbackOptions.put("chromecastUserData", this.chromecastUserData);

            // Each nested level is indented by one space.
            jsonText  = playbackOptions.toString(1);
        } catch (JSONException e) {
        }
        return jsonText;
    }

    public class VideoInfo {
        public long startFromInSec = 0L;
        public String startFromEventId = "";
        public boolean isMute = false;
        public boolean autoPlay = true;
    }

    public class ContentInfo {
        public String description = "";
        public String title = "";
    }
}
