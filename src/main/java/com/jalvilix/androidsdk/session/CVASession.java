/*
 * Tracks one playback session and turns player callbacks into analytics events. The constructor
 * resolves the tracker id, config host and endpoint, and builds a MetadataBuilder, EventSender and
 * PlaybackMetrics. Unless debug mode is on, it then fetches the tracker configuration over HTTP.
 * That fetch can set the shared network host, replace the tracker id, or drop the EventSender so
 * nothing is sent. Each event method asks metadataBuilder.build for a parameter map using its own
 * flag pattern and hands it to eventSender.send. The null checks keep calls harmless after an
 * early constructor return or a remote disable. Playing events are throttled through
 * lastSentSeconds, and reset() starts fresh per-playback state on the same session.
 */
package com.jalvilix.androidsdk.session;

import com.jalvilix.androidsdk.tracking.cloud.CvaLogger;
import com.jalvilix.androidsdk.tracking.cloud.DefaultConfig;
import com.jalvilix.androidsdk.tracking.cloud.HttpRequest;
import com.jalvilix.androidsdk.tracking.cloud.PlaybackMetrics;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CVASession {
    /**
     * Holds fields and content, linear and ad metadata; it is replaced, not cleared, by reset().
     */
    private MetadataBuilder metadataBuilder;
    /**
     * Set to null when the config server reports the SDK disabled; every send site checks for null
     * first.
     */
    private EventSender eventSender;
    /**
     * Last bitrate reported, so setBitrate can emit the previous and new values together.
     */
    private String bitrate;
    private PlaybackMetrics playbackMetrics;
    /**
     * Epoch seconds of the last playing event, or -1 before the first one.
     */
    private long lastSentSeconds;
    private String configHost;
    private String trackerId;

    /**
     * Passed to MetadataBuilder.init here and again in reset().
     */
    private String endpoint;
    /**
     * Wall-clock millis stored by markStartTime, or -1 when no start is pending.
     */
    private long startTimeMillis;

    public CVASession(String trackerId, String configHost, String endpoint) {
        // An empty id leaves every field at its default, so the methods guarded on metadataBuilder
        // do nothing.
        if (trackerId == null || trackerId.length() == 0) {
            CvaLogger.warn("CVASession", "trackerId is empty.");
            return;
        }

        this.trackerId = trackerId;

        if (configHost != null && configHost.length() != 0) {
            this.configHost = configHost;
        } else {
            this.configHost = "https://config.analytics.jalvilix.net";
        }

        if (endpoint != null && endpoint.length() != 0) {
            this.endpoint = endpoint;
        } else {
            this.endpoint = DefaultConfig.getEndpoint();
        }

        metadataBuilder = new MetadataBuilder();
        metadataBuilder.init(trackerId, this.endpoint);

        eventSender = new EventSender();
        // Debug mode comes from the process-wide AnalyticsConfig, not from a constructor argument.
        eventSender.setDebugMode(AnalyticsConfig.get().debug);

        playbackMetrics = new PlaybackMetrics();
        // The -1 values are sentinels checked by videoStart and sendPlayingEvent.
        startTimeMillis = -1;
        bitrate = null;
        lastSentSeconds = -1;

        // In debug mode the remote tracker configuration is not fetched
        if (AnalyticsConfig.get().debug) {
            CvaLogger.debug("CVASession","networkIsOnDebugMode = YES");
            return;
        } else {
            CvaLogger.debug("CVASession","networkIsOnDebugMode = NO");
        }

        if (this.configHost.length() >  0) {
            String lastLetter = this.configHost.substring(this.configHost.length() - 1);
            if (lastLetter.equals("/")) {
                this.configHost = this.configHost.substring(0, this.configHost.length() - 1);
            }
        }

        String requestUrl = this.configHost + "/v1/trackers/" + trackerId;

        // The response string is used directly, so the constructor does not finish until this call
        // returns.
        String response = HttpRequest.get(requestUrl);

        String pingUrl = null;
        String configTrackerId = null;
        // Boxed so that null can mean the key was never read.
        Boolean isEnabled = null;

        if (response == null || response.length() ==0) {
            CvaLogger.error("CVASession", "No config response.");
        } else {
            CvaLogger.info("CVASession", "Config response: " + response);
            // All three keys are read in one try, so a missing key throws and leaves the keys
            // after it null. For example, with no pingUrl, trackerId and isEnabled are not read.
            try {
                JSONObject responseJsonObj = new JSONObject(response);
                pingUrl = responseJsonObj.getString("pingUrl");
                configTrackerId = responseJsonObj.getString("trackerId");
                isEnabled = responseJsonObj.getBoolean("isEnabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (pingUrl == null || pingUrl.length() == 0) {
            CvaLogger.error("CVASession","Can not get pingUrl from config server.");
        } else {
            AnalyticsConfig.get().networkHost = "https:" + pingUrl;
            CvaLogger.notice("CVASession","networkHost (https:"  + pingUrl + ") is set from config server.");
        }

        if (configTrackerId == null || configTrackerId.length() == 0) {
            CvaLogger.error("CVASession","Can not get trackerId from config server.");
        } else {
            // metadataBuilder was already initialised with the caller's id above. Only later uses
            // of this.trackerId, such as sendMetadata and reset(), see the config value.
            this.trackerId = configTrackerId;
            CvaLogger.notice("CVASession","configTrackerId ("  + configTrackerId  + ") is set from config server.");
        }

        if (isEnabled == null) {
            CvaLogger.error("CVASession","Can not get isEnabled from config server.");
        } else {
            CvaLogger.notice("CVASession","configIsEnabled ("  + isEnabled  + ") is set from config server.");

            if (!isEnabled) {
                CvaLogger.notice("CVASession","Cloud Video Analytics SDK is disabled from config server.");
                // reset() does not recreate the sender, so a disabled session stays silent.
                eventSender = null;
            }
        }
    }

    /**
     * When forceSend is false the event is always sent. When it is true, it is sent only on the
     * first call or once refreshInterval seconds have passed. With an interval of 10 and a last
     * send at 100, a forced call at 105 (sec 5) is skipped and one at 110 (sec 10) is sent.
     */
    private void sendPlayingEvent(Boolean forceSend, Boolean usingHotSpot) {
        // Whole seconds, to match refreshInterval and lastSentSeconds.
        long now = System.currentTimeMillis() / 1000;
        long sec = now - lastSentSeconds;
        // On the first event there is no previous send, so the elapsed time reported is 0.
        if (lastSentSeconds < 0) {
            sec = 0;
        }

        if (lastSentSeconds < 0 || sec >= AnalyticsConfig.get().refreshInterval || !forceSend) {
            // The snapshot is taken before hot spots and the summary are read, so they reflect
            // progress up to now.
            playbackMetrics.snapshot();

            HashMap<String, String> additionalFields = new HashMap<>();
            additionalFields.put("sec", String.valueOf(sec));
            // updateProgress passes usingHotSpot as totalDuration > 0, so streams with no known
            // duration send an empty hot_spots value.
            additionalFields.put("hot_spots", usingHotSpot ? playbackMetrics.getHotSpots() : "");
            additionalFields.put("bitrate", bitrate);

            CvaLogger.notice("CVASession",playbackMetrics.getHotSpots());
            CvaLogger.notice("CVASession",playbackMetrics.getSummary());

            // The merged map is returned and reassigned, so use the return value rather than the
            // original map.
            additionalFields = metadataBuilder.mergePlaybackFields(additionalFields);

            ArrayList<HashMap<String, String>> additionalFieldsList = new ArrayList<>();
            additionalFieldsList.add(additionalFields);
            HashMap<String, String> params = metadataBuilder.build(additionalFieldsList, true, true, false, true, false);

            if (eventSender != null) eventSender.send("playing", params);

            // Updated even when eventSender is null, so throttling state advances either way.
            lastSentSeconds = now;
        }
    }

    public void updateProgress(long currentProgress, long totalDuration) {
        // playbackMetrics is null only after an early constructor return.
        if (playbackMetrics == null) return;
        playbackMetrics.update(currentProgress, totalDuration);
        sendPlayingEvent(true, totalDuration > 0);
    }

    /**
     * Empty values are ignored. The first real value is stored without an event. Going from "800"
     * to "1200" sends bitrate_changed with q:p_bitrate 800 and q:bitrate 1200.
     */
    public void setBitrate(String bitrate) {
        if(bitrate == null || bitrate.length() == 0) {
            return;
        }

        if (this.bitrate != null && this.bitrate.length() > 0 && metadataBuilder != null && eventSender != null) {
            HashMap<String, String> additionalFields = new HashMap<String, String>();
            additionalFields.put("q:p_bitrate", this.bitrate);
            additionalFields.put("q:bitrate", bitrate);

            CvaLogger.info("CVASession", "Bitrate Changed: " + this.bitrate + " => " + bitrate);

            ArrayList<HashMap<String, String>> additionalFieldsList = new ArrayList<HashMap<String, String>>();
            additionalFieldsList.add(additionalFields);
            HashMap<String, String> params = metadataBuilder.build(additionalFieldsList, true, true, false, false, false);

            eventSender.send("bitrate_changed", params);
        }

        this.bitrate = bitrate;
    }

    /**
     * Stored on the current builder only, so a later reset() drops it.
     */
    public void setMetadata(String key, String value) {
        metadataBuilder.putField(key, value);
    }

    public void sendContentMetadata(HashMap<String, String> additionalFields) {
        if (metadataBuilder == null) return;
        // content_type "main" is added before the caller's fields. adStart uses this by passing a
        // map holding content_type "ad".
        HashMap<String, String> contentTypeField = new HashMap<>();
        contentTypeField.put("content_type", "main");
        metadataBuilder.addContent(contentTypeField);
        metadataBuilder.addContent(additionalFields);
        metadataBuilder.addMetadata(additionalFields);

        JSONObject contentObj = metadataBuilder.getContent();
        // The id comes from the caller's map, not the builder. adStart's map has no media_id, so
        // it adds content fields but sends no content metadata.
        String videoId = additionalFields.get("media_id");
        if (videoId == null) {
            CvaLogger.info("CVASession", "No video id. Escape sending customer content metadata.");
            return;
        }
        String videoTitle = null;
        try {
            // getString throws when title is absent, and the catch leaves videoTitle null so the
            // send is skipped.
            videoTitle = contentObj.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (videoTitle == null) {
            CvaLogger.info("CVASession", "No video title. Escape sending customer content metadata.");
            return;
        }

        // Uses this.trackerId, which may have been replaced by the config server's value.
        if (eventSender != null) eventSender.sendMetadata("put_content_start_metadata", contentObj, trackerId, videoId);

    }

    public void playerLoaded() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, true, true, true);

        if (eventSender != null) eventSender.send("player_loaded", params);
    }

    public void contentStart(HashMap<String, String> additionalFields) {
        // Called before the guard because sendContentMetadata has its own check. This puts the
        // content fields into the builder before content_start params are built.
        sendContentMetadata(additionalFields);

        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("content_start", params);
    }

    public void markStartTime() {
        startTimeMillis = System.currentTimeMillis();
    }

    public void addAdMetadata(HashMap<String, String> additionalFields) {
        if (metadataBuilder == null) return;
        metadataBuilder.addAdMetadata(additionalFields);
    }

    /**
     * If markStartTime ran at 1000 ms and this runs at 3500 ms, q:start_time is "2500". The mark
     * is then cleared, so a repeated videoStart sends no start time.
     */
    public void videoStart() {
        if (metadataBuilder == null) return;
        HashMap<String, String> additionalFields = new HashMap<String, String>();
        if (startTimeMillis != -1) {
            long startTime = System.currentTimeMillis() - startTimeMillis;
            additionalFields.put("q:start_time", String.valueOf(startTime));
            startTimeMillis = -1;
        }

        ArrayList<HashMap<String, String>> additionalFieldsList = new ArrayList<HashMap<String, String>>();
        additionalFieldsList.add(additionalFields);
        HashMap<String, String> params = metadataBuilder.build(additionalFieldsList, true, true, false, false, false);

        if (eventSender != null) eventSender.send("video_start", params);
    }

    public void adStart(HashMap<String, String> additionalFields) {
        // Ad metadata is added first, then content_type becomes "ad" before the ad_start params
        // are built.
        addAdMetadata(additionalFields);

        HashMap<String, String> contentTypeField = new HashMap<>();
        contentTypeField.put("content_type", "ad");
        sendContentMetadata(contentTypeField);

        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, true, false, false);

        if (eventSender != null) eventSender.send("ad_start", params);
    }

    public void sendLinearMetadata(HashMap<String, String> additionalFields) {
        metadataBuilder.addLinear(additionalFields);
        metadataBuilder.addProgram(additionalFields);

        JSONObject linearObj = metadataBuilder.getLinear();

        // The event id comes from the caller's map, while the title is read from the builder's
        // accumulated linear object.
        String eventId = additionalFields.get("event_id");
        if (eventId == null) {
            CvaLogger.info("CVASession", "No video id. Escape sending customer linear metadata.");
            return;
        }

        String videoTitle = null;
        try {
            videoTitle = linearObj.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (videoTitle == null) {
            CvaLogger.info("CVASession", "No video title. Escape sending customer linear metadata.");
            return;
        }

        if (eventSender != null) eventSender.sendMetadata("put_program_changed_metadata", linearObj, trackerId, eventId);

    }

    public void playFail() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("play_fail", params);
    }

    public void programChanged(HashMap<String, String> additionalFields) {
        // The linear and program fields are recorded before the program_changed params are built.
        sendLinearMetadata(additionalFields);

        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, true, true);

        if (eventSender != null) eventSender.send("program_changed", params);
    }

    public void rebuffer() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("rebuffer", params);
    }

    public void videoComplete() {
        // Passing false bypasses the throttle, so a final playing event with hot spots is always
        // attempted before video_complete.
        sendPlayingEvent(false, true);

        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("video_complete", params);
    }

    public void adFirstQuarter() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, true, false, false);

        if (eventSender != null) eventSender.send("ad_first_quarter", params);
    }

    public void adSecondQuarter() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, true, false, false);

        if (eventSender != null) eventSender.send("ad_second_quarter", params);
    }

    public void adThirdQuarter() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, true, false, false);

        if (eventSender != null) eventSender.send("ad_third_quarter", params);
    }

    public void adComplete() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, true, false, false);

        if (eventSender != null) eventSender.send("ad_complete", params);

        // Sets content_type back to "main" after the ad, so later content events are not tagged as
        // ad.
        HashMap<String, String> contentTypeField = new HashMap<>();
        contentTypeField.put("content_type", "main");
        metadataBuilder.addContent(contentTypeField);
    }

    public void interactionVideoPause() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("interaction_video_pause", params);
    }

    public void interactionVideoStop() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("interaction_video_stop", params);
    }

    public void interactionVideoPlay() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("interaction_video_play", params);
    }

    public void interactionVideoSeek() {
        if (metadataBuilder == null) return;

        HashMap<String, String> params = metadataBuilder.build(null, true, true, false, false, false);

        if (eventSender != null) eventSender.send("interaction_video_seek", params);
    }

    /**
     * Rebuilds per-playback state and clears the sentinels. trackerId, endpoint, configHost and
     * eventSender are kept.
     */
    public void reset() {
        metadataBuilder = null;
        metadataBuilder = new MetadataBuilder();
        metadataBuilder.init(trackerId, endpoint);
        startTimeMillis = -1;
        bitrate = null;
        playbackMetrics = new PlaybackMetrics();
        lastSentSeconds = -1;
    }
}
