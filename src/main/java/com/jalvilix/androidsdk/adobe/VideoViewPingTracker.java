/*
 * Turns playhead ticks of non-ad content into a series of video-view ping requests. A videoView
 * URL taken from a smart XML ad event enables pinging. Continuous playhead progress is then added
 * up, and each time the total reaches the current step of the interval table, a ping URL with init
 * and ct values is published as a plugin event. VIDEO_LOAD_SUCCESS clears all state, including the
 * URL, so the smart XML event must come after the load for pings to fire.
 */
package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Logger;

public class VideoViewPingTracker extends PlayerEventListener {

    private static final String TAG = "j";

    // the last interval repeats once all others have been used
    private int[] pingIntervalsSec = {0, 5, 10, 15, 30, 60, 120, 180, 300};
    private String videoUrl;
    private int pingCount;
    private long lastPlayheadMs;
    private long accumulatedMs;

    @Override
    public boolean onPlayerEvent(PlayerEvent event, String eventDataJson, Bundle data) {
        if (event == PlayerEvent.VIDEO_LOAD_SUCCESS) {
            // playback resets
            this.reset();
        }
        return super.onPlayerEvent(event, eventDataJson, data);
    }

    @Override
    public boolean onAdEvent(PlayerEvents.AdEvent2 adEvent, Bundle data) {
        // store the URL of the videoView parameter from the smart XML
        if (adEvent == PlayerEvents.AdEvent2.EVENT_SMART_XML) {
            // a parameter from SmartXML
            String type = data.getString("type", "");
            if (type.equalsIgnoreCase("videoView")) {
                videoUrl = data.getString("url", null);
            }
            Logger.logDebug(TAG, "SS Param " + type + "\turl" + data.getString("url", null));
        }
        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent event, Bundle data) {
        if (event == PlaybackEvent.VIDEO_PLAYHEAD) {
            if (JalvilixConfig.getInstance().adSettings.videoViewPingEnabled && !data.getBoolean("curIsAd") && this.videoUrl != null) {
                long ts = data.getLong("ts");
                // A gap of more than 500 ms in either direction only moves the baseline. This
                // includes the first tick after reset, when lastPlayheadMs is 0.
                if (Math.abs(ts - lastPlayheadMs) > 500) {
                    // do not accumulate ms when playhead jumps
                    lastPlayheadMs = ts;
                    return false;
                }

                accumulatedMs += ts - lastPlayheadMs;
                int intervalPos = Math.min(pingCount, pingIntervalsSec.length - 1);
                int seconds = pingIntervalsSec[intervalPos];
                // Example: with pingCount 1 the step is 5 s, so 4,999 ms gives 4 and waits, while
                // 5,000 ms sends ...&init=0&ct=5. The first ping fires on its first counted tick
                // with init=1&ct=0.
                if (accumulatedMs / 1000 >= seconds) {
                    int init = pingCount == 0 ? 1 : 0;
                    String url = videoUrl + "&init=" + init + "&ct=" + seconds;
                    accumulatedMs = 0; // reset accumulated time
                    pingCount++;

                    // The incoming bundle is reused as the ping event payload.
                    data.putString("reason", "videoView");
                    data.putString("url", url);
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_PING_REQUEST, data);
                }
                lastPlayheadMs = ts;
            }
        }
        return false;
    }

    public void reset() {
        lastPlayheadMs = 0;
        videoUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
