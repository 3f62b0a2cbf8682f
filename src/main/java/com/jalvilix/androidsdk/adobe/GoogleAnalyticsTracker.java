/*
 * Reports video playback milestones as Google Analytics event hits and manages the custom
 * dimensions those hits are read with. A video load resets state and decides VOD or live from the
 * video JSON. For VOD, dimensions are loaded and set at once. For live, hits wait in pendingHits
 * until program metadata arrives or, on a playhead event, the configured delay since load has
 * passed; the dimensions are then set and the queue is released. Ad user data adds values on top
 * of the configured dimensions, and playhead events count unique content seconds and fire the
 * 10-second and quarter checkpoints for VOD.
 */
package com.jalvilix.androidsdk.adobe;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps per-video state that resetState clears on every load that carries video
 * JSON, while the tracker field it reports through is shared by all instances.
 */
public class GoogleAnalyticsTracker extends PlayerEventListener
{
    /**
     * Holds the dimension number to value map used by sendCustomDimensions and
     * clearCustomDimensions; configured macro values come first and user data is laid over them.
     */
    private class CustomDimensions
    {
        private Map<String, String> customDimensionValues;

        private void loadCustomDimensions()
        {
            // When no dimensions are configured, the map keeps whatever it held before and the
            // user data is not merged either.
            if (JalvilixConfig.getInstance().googleAnalyticsConfig.customDimensions != null)
            {
                // mergeUserData runs after the map is replaced, so a key present in both sources
                // ends up with the user-data value.
                customDimensionValues = dataCache.buildMacroMap(JalvilixConfig.getInstance().googleAnalyticsConfig.customDimensions);
                mergeUserData();
            }
        }

        // Adds the values from the "googleanalytics" user data on top of the configured ones
        private void mergeUserData()
        {
            // Covers buildMacroMap returning null, so the merge below has a map to write into.
            if (customDimensionValues == null)
                customDimensionValues = new HashMap<>();

            if (googleAnalyticsData != null)
            {
                Iterator<String> keys = googleAnalyticsData.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    // Keys come from the object itself, so optString finds each one; values that
                    // are not strings, such as numbers, are stored in their string form.
                    customDimensionValues.put(key, googleAnalyticsData.optString(key));
                }
            }
        }
    }

    private CustomDimensions dimensions = new CustomDimensions();
    private List<c> pendingHits = new ArrayList<>();
    /**
     * Each checkpoint flag lets its hit go out at most once per load; dimensionsSent decides
     * whether sendHit sends a hit now or queues it.
     */
    private boolean tenSecondCheckpointSent         = false,
                    twentyFivePercentSent           = false,
                    fiftyPercentSent                = false,
                    seventyFivePercentSent          = false,
                    isVod                           = false,
                    isPlaying                       = false,
                    inAdBreak                       = false,
                    dimensionsSent                  = false;
    private String videoTitle                       = "videoTitle";
    /**
     * Wall-clock time of the last player load, used by the playhead handler to decide when the
     * dimension delay has passed.
     */
    private long   startTimeMillis,
                   lastPlayheadSeconds              = 0, // [seconds] keep track of playhead to avoid double counting playhead events
                   secondsViewed                    = 0; // [seconds] sum of unique content seconds viewed
    /**
     * Static, so every instance uses the tracker built by the most recently constructed one.
     */
    private static f tracker;
    private final MacroManager dataCache;

    /**
     * Set by the user-data ad event and read on the next loadCustomDimensions; resetState leaves
     * it untouched, so it carries over to later videos until new user data replaces it.
     */
    private JSONObject googleAnalyticsData;

    public GoogleAnalyticsTracker(Context context)
    {
        // Built from the context and the configured tracker_id value.
        tracker         = com.google.android.gms.analytics.b.i(context).k(
                    JalvilixConfig.getInstance().googleAnalyticsConfig.getStringByKey(JalvilixConfig.TrackerParam.tracker_id.toString()));
        dataCache       = MacroManager.getInstance();
    }

    /**
     * Takes the title from event.def_title in the metadata JSON, falling back to "videotitle" when
     * that key is absent; with no event object, or when parsing fails, the title is left as it
     * was.
     */
    private void parseMetadata(String metaDataString)
    {
        try
        {
            JSONObject event = new JSONObject(metaDataString).optJSONObject("event");
            if (event != null)
                videoTitle = event.optString("def_title", "videotitle");

        }
        catch (JSONException | NullPointerException e)
        {
            Logger.logError("GoogleAnalyticsManager", "Can't get metadata for Live");
            e.printStackTrace();
        }
    }

    /*
     * Builds a GA event hit and either sends it right away or queues it until the
     * custom dimensions have been sent.
     */
    private void sendHit(String category, String action, String label, int index, int value, boolean send)
    {
        // Key for the seconds-viewed field: "&cd" followed by the dimension number that
        // getCustomDimension returns for videoSecondsViewed.
        String secondsViewedPrefix = "&cd" + JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomDimension(JalvilixConfig.VideoSecondsEvent.videoSecondsViewed, 37);

        // Every hit carries the seconds viewed so far
        c hitBuilder = new c().f(category).e(action).g(label).c(secondsViewedPrefix, String.valueOf(secondsViewed)).d(index, value);

        // Fire if ready otherwise let it be flushed later
        if (send)
        {
            tracker.e(hitBuilder.a());
            Logger.logDebug("GoogleAnalyticsManager", "GA: " + action + " is firing");
        }
        else
        {
            // Queued builders wait for flushPendingHits; resetState empties the queue, so hits not
            // yet sent are dropped when a new video loads.
            pendingHits.add(hitBuilder);
            Logger.logDebug("GoogleAnalyticsManager", "GA: adding " + action + " to the queue");
        }
    }

    /**
     * isVod and videoTitle are not touched here; the load handler sets them from the new video
     * JSON.
     */
    private void resetState()
    {
        tenSecondCheckpointSent     =
        twentyFivePercentSent       =
        fiftyPercentSent            =
        isPlaying                   =
        inAdBreak                   =
        seventyFivePercentSent      =
        dimensionsSent              = false;
        secondsViewed               =
        lastPlayheadSeconds         = 0;
        pendingHits.clear();

        // Empty out old dimension values
        clearCustomDimensions();
    }

    /**
     * Passes null for every "&cd" key now in the map, so it has to run before the map is replaced
     * or the old keys would stay set.
     */
    private void clearCustomDimensions()
    {
        if (dimensions.customDimensionValues != null)
        {
            for (String customDimensionNumber : dimensions.customDimensionValues.keySet())
                tracker.i("&cd" + customDimensionNumber, null);

        }
    }

    /**
     * Map keys are bare dimension numbers: a key "5" with value "news" is set under "&cd5".
     */
    private void sendCustomDimensions()
    {
        if (dimensions.customDimensionValues != null)
        {
            for (String customDimensionNumber : dimensions.customDimensionValues.keySet())
                tracker.i("&cd" + customDimensionNumber, dimensions.customDimensionValues.get(customDimensionNumber));
        }
    }

    private void flushPendingHits()
    {
        if (!pendingHits.isEmpty())
        {
            for (c hitBuilder : pendingHits)
            {
                // Calls g with the current title, the same method sendHit passed the label to, so
                // hits queued for a live stream pick up the title parsed from later metadata.
                hitBuilder.g(videoTitle);
                tracker.e(hitBuilder.a());
            }
            pendingHits.clear();
            Logger.logDebug("GoogleAnalyticsManager", "GA: release event builds");
        }
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent playerEvent, String s, Bundle bundle)
    {
    	// Every branch returns false.
    	if (playerEvent == PlayerEvent.VIDEO_LOAD_SUCCESS)
        {
            // If someplace gave us a video at load, clean up and send player load. Ignore otherwise!
            if (bundle.getString("videoJson") == null)
                return false;

            // Runs before the new JSON is read, so clearCustomDimensions still sees the previous
            // video's keys.
            resetState();

            // See if this is a VOD or Live - Only send metadata immediately for VOD
            try
            {
                JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
                String videoType     = videoJson.optString("video_type");
                if (videoJson.has("def_title"))
                    videoTitle       = videoJson.getString("def_title");
                // Only video_type "2" counts as live; any other value, or a missing one (optString
                // gives ""), marks the video as VOD.
                isVod                = !videoType.equalsIgnoreCase("2");
            }
            catch (JSONException e)
            {
                // On a parse failure isVod and videoTitle keep their values from the previous
                // load.
                e.printStackTrace();
            }

            // If this is a VOD, go ahead and send custom dimensions. If it's a Live, it is not ready yet
            if (isVod)
            {
                dimensions.loadCustomDimensions();
                sendCustomDimensions();
                Logger.logDebug("GoogleAnalyticsManager", "GA: trackCustomDimension for VOD!");
                dimensionsSent = true;
            }
            int videoPlayerLoad          = JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoPlayerLoad, 30);
            // For live video dimensionsSent is still false at this point, so the player-load hit
            // is queued.
            sendHit("video", "video: player load", videoTitle, videoPlayerLoad, 1, dimensionsSent);
            startTimeMillis = System.currentTimeMillis();
        }
        else if (playerEvent == PlayerEvent.NEW_PROGRAM_METADATA)
        {
            // Once new program metadata is received, clear the prior dimensions, send the new ones and release pending hits
            if (dimensionsSent) clearCustomDimensions();
            parseMetadata(bundle.getString("metaDataString"));
            // Set before the flush so every later hit goes out directly instead of joining the
            // queue.
            dimensionsSent = true;
            dimensions.loadCustomDimensions();
            sendCustomDimensions();
            Logger.logDebug("GoogleAnalyticsManager", "GA: trackCustomDimension for Live!");
            flushPendingHits();
        }
        return false;
    }

    @Override
    public boolean onAdEvent(AdEvent2 event, Bundle bundle)
    {
        // Stores the "googleanalytics" object for the next dimension load; user data without that
        // key sets it to null and drops earlier values.
        if (event == AdEvent2.EVENT_USER_DATA)
        {
            String userData = bundle.getString("userData");
            if (userData != null)
            {
                try
                {
                    JSONObject data         = new JSONObject(userData);
                    googleAnalyticsData     = data.optJSONObject("googleanalytics");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent videoEvent, Bundle bundle)
    {
        // The start hit goes out only while not playing, so a repeated start during playback is
        // passed to the superclass instead of counted again.
        if (videoEvent == PlaybackEvent.VIDEO_STARTED)
        {
            if (!isPlaying)
                sendHit("video", "video:start", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoStart, 31), 1, dimensionsSent);
            else
                return super.onPlaybackEvent(videoEvent, bundle);

            isPlaying = true;
        }
        else if (videoEvent == PlaybackEvent.STREAMINFO_CONTENT_STARTED)
        {
            // Going from ad to content. If ad complete didn't fire before that, send it now
            if (inAdBreak && isPlaying)
            {
                inAdBreak = false;
                sendHit("video", "video: ad complete", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoAdComplete, 41), 1, dimensionsSent);
            }
            // Sent on every content start, including one that follows no ad.
            sendHit("video", "video: content start", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoContentPlay, 32), 1, dimensionsSent);
        }
        else if (videoEvent == PlaybackEvent.STREAMINFO_AD_STARTED)
        {
            // inAdBreak is set even when not playing, so an ad before the first start sends no
            // ad-start hit but still stops seconds from being counted.
            if (isPlaying)
            {
                //If ad complete didn't fire before this second ad started, send it now.
                if (inAdBreak)
                    sendHit("video", "video: ad complete", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoAdComplete, 41), 1, dimensionsSent);

                sendHit("video", "video: ad start", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoAdStart, 40), 1, dimensionsSent);
            }
            inAdBreak = true;
        }
        else if (videoEvent == PlaybackEvent.VIDEO_PAUSED)
        {
            sendHit("video", "video: pause", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoPause, 34), 1, dimensionsSent);
            isPlaying = false;
        }
        else if (videoEvent == PlaybackEvent.VIDEO_RESUMED)
            isPlaying = true;
        else if (videoEvent == PlaybackEvent.VIDEO_ENDED)
        {
            isPlaying = false;

            // If IsStopped is true, abort early
            if (bundle.getBoolean("isStopped", false))
                return false;

            sendHit("video", "video: complete", videoTitle, JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoComplete, 33), 1, dimensionsSent);
        }
        else if (videoEvent == PlaybackEvent.VIDEO_PLAYHEAD)
        {
            // Send the dimensions once the configured delay since load has passed
            if (!dimensionsSent && (System.currentTimeMillis() -  startTimeMillis) > JalvilixConfig.getInstance().adSettings.dimensionDelayMs)
            {
                dimensionsSent = true;

                // Clearing first means that when no dimensions are configured the map ends up
                // empty instead of sending the previous video's values.
                if (dimensions.customDimensionValues != null)
                    dimensions.customDimensionValues.clear();
                dimensions.loadCustomDimensions();
                sendCustomDimensions();
                flushPendingHits();
            }

            // Track seconds viewed
            long currentPlayheadSeconds = 0;
            // ts arrives in milliseconds and is cut to whole seconds: 12500 becomes 12; without ts
            // the position stays 0.
            if (bundle.containsKey("ts"))
                currentPlayheadSeconds = bundle.getLong("ts") / 1000;

            // Don't track Ad times
            if (!inAdBreak)
            {
                // Only count if we have a positive, consistent difference of 1 sec.(playhead event every 1 sec is a normal playhead event rate)
                // If 2 consecutive playhead events arrive with the same time or extreme difference, this means that a seek has occurred.
                long diff = currentPlayheadSeconds - lastPlayheadSeconds;
                // With last = 10, a playhead of 11 counts one second; 11 again gives diff 0 and
                // changes nothing; 40 gives diff 29 and resets last to 40 without counting.
                if (diff == 1)
                {
                    lastPlayheadSeconds++;
                    secondsViewed++;
                }
                else if (diff < 0 || diff > 1) // Keep playhead up to date to account for large skips
                    lastPlayheadSeconds = currentPlayheadSeconds;
            }

            if (isVod && !inAdBreak)
            {
                // One quarter of the duration in whole seconds: 200000 ms gives 200 s and a
                // quarter of 50, so the checkpoints fall at 50, 100 and 150; a missing duration
                // gives 0.
                long contentDuration = (bundle.getLong("duration") / 1000) / 4;

                // Begin send of 10sec content play, 25%, 50%, 75% GA events
                if (!tenSecondCheckpointSent && currentPlayheadSeconds == 10)
                {
                    tenSecondCheckpointSent = true;
                    int videoTenSecondsViewedDurationCheckpoint = JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoView10SecondsCheckPoint, 35);
                    sendHit("video", "video: 10sec content viewed", videoTitle, videoTenSecondsViewedDurationCheckpoint, 1, dimensionsSent);
                }
                else if (!twentyFivePercentSent && currentPlayheadSeconds == contentDuration)
                {
                    twentyFivePercentSent = true;
                    int video25Checkpoint = JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoView25CheckPoint, 36);
                    sendHit("video", "video: 25% viewed", videoTitle, video25Checkpoint, 1, dimensionsSent);
                }
                else if (!fiftyPercentSent && currentPlayheadSeconds == 2 * contentDuration)
                {
                    fiftyPercentSent = true;
                    int video50Checkpoint = JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoView50CheckPoint, 37);
                    sendHit("video", "video: 50% viewed", videoTitle, video50Checkpoint, 1, dimensionsSent);
                }
                else if (!seventyFivePercentSent && currentPlayheadSeconds == 3 * contentDuration)
                {
                    seventyFivePercentSent = true;
                    int video75Checkpoint = JalvilixConfig.getInstance().googleAnalyticsConfig.getCustomMetric(JalvilixConfig.VideoEvent.videoView75CheckPoint, 38);
                    sendHit("video", "video: 75% viewed", videoTitle, video75Checkpoint, 1, dimensionsSent);
                }
            }
        }
        // Returns false from every branch except a repeated video start, which returns the
        // superclass result.
        return false;
    }
}
