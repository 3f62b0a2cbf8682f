/*
 * Turns player, ad and playback callbacks into Adobe Media Analytics calls on a single
 * MediaTracker. The three overridden callbacks update small mutable holders (video, ad, chapter,
 * QoE) and a set of event flags, then route everything through fireEvent, the only method that
 * talks to the tracker. The flags impose order: a session must be opened by fireVideoLoad before
 * anything but load and error events is sent, and finishCurrentEvent closes any open chapter, ad
 * or ad break before a new span starts. Unloading cascades into resetState, while release and
 * playback errors post a delayed reset on the main looper that ends the session and clears the
 * tracker reference.
 */
package com.jalvilix.androidsdk.adobe;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MediaTracker;
import com.adobe.marketing.mobile.MobileCore;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayer2;
import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each overridden callback returns false for every event it receives.
 */
public class AdobeExperienceManager extends PlayerEventListener {
    /**
     * Names are lower-cased with the English locale and passed to trackError as the error id.
     */
    private enum ErrorType {
        MANIFEST_ERROR,
        EXCESSIVE_BUFFERING,
        LOAD_FAILURE,
        VIDEO_CRASH
    }

    /**
     * Values without a case in fireEvent (APPLICATION_ERROR, TIMED_METADATA) only reach its
     * default branch and are logged.
     */
    private enum AnalyticsEvent {
        VIDEO_LOAD,
        VIDEO_UNLOAD,
        PLAY,
        PAUSE,
        SEEK_START,
        SEEK_COMPLETE,
        BUFFER_START,
        BUFFER_COMPLETE,
        VIDEO_COMPLETE,
        AD_START,
        AD_COMPLETE,
        AD_BREAK_START,
        AD_BREAK_COMPLETE,
        CHAPTER_START,
        CHAPTER_COMPLETE,
        BITRATE_CHANGE,
        APPLICATION_ERROR,
        VIDEO_ERROR,
        TIMED_METADATA
    }

    /**
     * Only bitrate is updated, on VIDEO_BITRATE_CHANGED; fps and droppedFrames keep their reset
     * values of 30.0 and 0, and bitrate starts at 1048576 (2^20).
     */
    private class QoeState {
        private double fps;
        private long bitrate;
        private long droppedFrames;

        private QoeState() {
            reset();
        }

        private void reset() {
            droppedFrames = 0;
            fps = 30.0;
            bitrate = 1048576;
        }
    }

    /**
     * Describes the current chapter; a negative duration marks an unknown length and is reported
     * as 0 by buildChapterData.
     */
    private class ChapterState {
        public String videoName;
        public String videoId;

        private Double duration;
        private Long position;
        private double startTime;

        private ChapterState() {
            reset();
        }

        private void reset() {
            duration = -1.0;
            position = 0L;
            startTime = 0.0;
            videoName = "videoName";
        }
    }

    /**
     * Unlike the other holders there is no constructor calling reset, so until the first
     * resetState the strings are null and the numbers are 0.
     */
    private class AdState {
        long position; // current ad position
        long pod; // ad pod number / total ads pod
        double duration; // duration of ad when started
        String adid; // ad id
        String adName; // configurable ad name

        private void reset() {
            position = 0L;
            pod = 0L;
            duration = 1.0;
            adid = "adId";
            adName = "adName";
        }
    }

    /**
     * time_to_first_frame holds the load timestamp in milliseconds until VIDEO_STARTED turns it
     * into elapsed milliseconds; -1 means nothing has been measured.
     */
    private class VideoState {
        String name; // videoName
        String id; // uploadId
        double playhead; // current playhead position
        double duration; // total duration
        boolean isVod;   // is vod stream
        long time_to_first_frame;
        boolean firstFrameRendered;
        
        private VideoState() {
            reset();
        }
        
        private void reset() {
            playhead = 0.0;
            duration = 0.0;
            isVod = false;
            time_to_first_frame = -1;
            firstFrameRendered = false;
            name = "videoName";
            id = "uploadId";
        }
    }

    /**
     * videoLoaded gates fireEvent; isChapter, isAd and isAdPod mark open spans that
     * finishCurrentEvent closes; isStopping arms AD_BREAK_COMPLETE; hasStarted makes sure one PLAY
     * precedes the first completion; isPendingSeekEnd pairs SEEK_START with a later SEEK_COMPLETE.
     */
    class EventFlags {
        boolean videoLoaded;
        boolean isPlaying; // true = playing, false = pause
        boolean isChapter;
        boolean hasStarted;
        boolean isAd;
        boolean isStopping;
        boolean isAdPod;
        String triggerErrorString = "";
        boolean isPendingSeekEnd;

        void reset() {
            videoLoaded = false;
            isPlaying = false;
            isChapter = false;
            hasStarted = false;
            isAd = false;
            isStopping = false;
            isAdPod = false;
            triggerErrorString = "";
            isPendingSeekEnd = false;
        }

        EventFlags(){
            reset();
        }
    }

    /**
     * Values are read once from the JalvilixConfig singleton when this manager is built;
     * loggingLevel is unboxed and used as an index into LoggingMode.values(), so it must be
     * non-null and inside that enum's range.
     */
    private class AdobeConfig {
        private final String adobeAppId = JalvilixConfig.getInstance().adobeConfig.getStringByKey(JalvilixConfig.AdobeParam.adobeAppId.toString());
        private final String griffonUrl = JalvilixConfig.getInstance().adobeConfig.getStringByKey(JalvilixConfig.AdobeParam.griffonUrl.toString());
        private Integer loggingLevel = JalvilixConfig.getInstance().adobeConfig.logLevel;
    }

    /**
     * Receives every player event and supplies name mappings plus the metadata maps attached to
     * session, ad and chapter events.
     */
    private final DefaultCustomMetadataManager contextData;
    /**
     * Zero means no live metadata wait is running; VIDEO_STARTED on a live stream sets it, and
     * NEW_PROGRAM_METADATA or the timeout in VIDEO_PLAYHEAD clears it.
     */
    private long metadataStartTime;
    /**
     * Together with lastPlayhead decides whether a playhead tick moves videoState.playhead by more
     * than 0.8 seconds.
     */
    boolean playheadUpdated = false;
    double lastPlayhead = 0;
    private EventFlags eventFlags = new EventFlags();
    private AdobeConfig config;
    private VideoState videoState = new VideoState();
    private AdState adState = new AdState();
    private QoeState qoeState = new QoeState();
    private ChapterState chapterState = new ChapterState();
    /**
     * Created once in initAdobe and set to null by resetTracker; each tracker call first checks
     * for null.
     */
    private MediaTracker tracker;

    /**
     * contextData and config must exist before initAdobe, which reads the config fields.
     */
    public AdobeExperienceManager() {
        contextData = new DefaultCustomMetadataManager();
        config = new AdobeConfig();
        initAdobe();
    }

    /**
     * Name and id go through the configured mapping with the parsed values as fallback; a negative
     * duration is clamped to 0 and isVod picks "vod" or "live".
     */
    private HashMap<String, Object> buildMediaObject() {
        String adobeVideoName = contextData.resolveMapping(JalvilixConfig.AdobeMapping.videoName, videoState.name);
        String adobeVideoId = contextData.resolveMapping(JalvilixConfig.AdobeMapping.videoID, videoState.id);
        String playMode = videoState.isVod ? "vod" : "live";
        return Media.createMediaObject(adobeVideoName, adobeVideoId, Math.max(videoState.duration, 0), playMode, Media.MediaType.Video);
    }

    /**
     * The chapter name is resolved through the mapping, falling back to the program title stored
     * by parseProgramMetadata.
     */
    private HashMap<String, Object> buildChapterData() {
        String chapterName = contextData.resolveMapping(JalvilixConfig.AdobeMapping.chapterName, chapterState.videoName);
        Long position = chapterState.position;
        Double duration = chapterState.duration;
        Double startTime = chapterState.startTime;

        /*
         * Live event streams do not provide a block duration, leaving it negative; it is reported as 0.
         */
        if (chapterState.duration < 0) {
            duration = 0.0;
        }
        return Media.createChapterObject(chapterName, position, duration, startTime);
    }

    /**
     * The break is positioned by pod number and starts at the current video playhead, so
     * STREAMINFO_ADPOD_STARTED updates both before firing.
     */
    private HashMap<String, Object> buildAdBreakData() {
        String adobeAdBreakName = contextData.resolveMapping(JalvilixConfig.AdobeMapping.adBreakName, adState.adName);
        Long adBreakPosition = adState.pod;
        Double adBreakStartTime = videoState.playhead;
        return Media.createAdBreakObject(adobeAdBreakName, adBreakPosition, adBreakStartTime);
    }

    /**
     * Unlike ad breaks, the ad name is sent as stored, without the mapping.
     */
    private HashMap<String, Object> buildAdData() {
        String adName = adState.adName;
        String adId = adState.adid;
        Long position = adState.position;
        Double duration = adState.duration;
        return Media.createAdObject(adName, adId, position, duration);
    }

    /**
     * Assurance is registered only when a griffon URL is configured; if start throws
     * InvalidInitException the error is logged and a tracker is still created.
     */
    private void initAdobe() {
        MobileCore.setApplication((Application) JalvilixConfig.getInstance().applicationRef.get());
        MobileCore.setLogLevel(LoggingMode.values()[config.loggingLevel]);

        try {
            if (config.griffonUrl != null)
                Assurance.registerExtension();
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();
            MobileCore.start(new CallbackAdapter(this));
        } catch (InvalidInitException e) {
            Logger.logDebug("AdobeExperienceManager", e.toString());
        }

        tracker = Media.createTracker();
    }
    
    private void onDelayedReset() {
        resetTracker();
    }

    /**
     * Always posts to the main looper, whatever thread calls it, with a 1000 ms delay; each call
     * queues another reset.
     */
    private synchronized void scheduleReset() {
        new Handler(Looper.getMainLooper()).postDelayed(this::onDelayedReset, 1000);
    }


    /**
     * An open session is completed and unloaded first so Adobe sees a proper end; afterwards
     * fireEvent drops events because the tracker is null.
     */
    private void resetTracker() {
        if (tracker != null) {
            if(eventFlags.videoLoaded){
                completeVideo();
                fireVideoUnload();
            }
            tracker = null;
        }
    }

    /**
     * When a session is open, fireVideoUnload clears videoLoaded and calls back into this method,
     * so the nested call skips the unload branch and only resets the holders, which are then reset
     * again here.
     */
    private void resetState() {
        if(eventFlags.videoLoaded) {
            finishCurrentEvent();
            fireVideoUnload();
        }
        eventFlags.reset();
        videoState.reset();
        adState.reset();
        qoeState.reset();
        chapterState.reset();
    }

    /**
     * curIsVod takes precedence over isVod and both default to VOD; for example a bundle with
     * isVod=false and no curIsVod yields a live stream.
     */
    private void parseVideoInfo(Bundle b) {
        if (b.containsKey("isVod") || b.containsKey("curIsVod") ) {
            videoState.isVod = b.getBoolean("curIsVod", b.getBoolean("isVod", true));
        }

        if (b.containsKey("videoJson")) {
            JSONObject json;
            try {
                // A present but null videoJson keeps the name and id from the last reset and
                // assumes VOD unless isVod says otherwise.
                if(b.getString("videoJson") == null) {
                    
                    videoState.duration = 0.0;
                    videoState.isVod = b.getBoolean("isVod", true); //assume vod
                } else {
                    json = new JSONObject(b.getString("videoJson"));
                    videoState.duration = 0.0;
                    // optString returns an empty string for missing keys, so name and id can
                    // become empty here.
                    videoState.name = json.optString("def_title");
                    videoState.id = json.optString("upload_id");
                    String video_type = json.optString("video_type");
                    if (video_type != null && !video_type.isEmpty()) {
                        // A video_type of "2" marks live; any other non-empty value marks VOD, and
                        // an empty value keeps the earlier isVod.
                        videoState.isVod = !video_type.equalsIgnoreCase("2");
                    }
                    if (videoState.isVod) {
                        // optInt truncates the JSON duration to a whole number and gives 0 when it
                        // is missing.
                        videoState.duration = json.optInt("duration", 0);
                    } else {
                        // set artificial duration for live cuts 
                        videoState.duration = 86400.0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Without videoJson the title and id come straight from the bundle, with fixed
            // defaults.
            videoState.duration = 0.0;
            videoState.name = b.getString("def_title", "videoname");
            videoState.id = b.getString("upload_id", "videoid");
        }
    }

    private String getAdName(Bundle meta) {
        // Bundle.getString with a default returns "NA" when adTitle is present but null; without
        // adTitle the ad id doubles as the name.
        return meta.containsKey("adTitle") ? meta.getString("adTitle", "NA") : getAdId(meta);
    }

    /**
     * Checks three key spellings in order; the first key present wins even if its value is null.
     */
    private String getAdId(Bundle meta) {
        if (meta.containsKey("adid")) {
            return meta.getString("adid");
        }
        if (meta.containsKey("adId")) {
            return meta.getString("adId");
        }
        if (meta.containsKey("adID")) {
            return meta.getString("adID");
        }
        return "NA";
    }

    // VPlugin events
    @Override
    public void release() {
        // The actual teardown runs later on the main looper through scheduleReset.
        scheduleReset();
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent e, String path, Bundle b) {
        Logger.logDebug("AdobeExperienceManager", "onDataEvent " + e + " " + b);
        // contextData sees every event, including those ignored below, before any tracking
        // happens.
        contextData.onEvent(e, path, b);
        if (e == PlayerEvent.VIDEO_LOAD_SUCCESS) {

            // Closes any previous session before the new video's info replaces the holders.
            resetState();
            // Stores the load time so VIDEO_STARTED can compute time to first frame.
            videoState.time_to_first_frame = new Date().getTime();
            parseVideoInfo(b);
            fireVideoLoad();
        }
        else if(e == PlayerEvent.VIDEO_LOAD_FAILURE){
            // VIDEO_ERROR is one of two events fireEvent allows before a session opens; it also
            // schedules the tracker reset.
            eventFlags.triggerErrorString = ErrorType.LOAD_FAILURE.toString();
            fireEvent(AnalyticsEvent.VIDEO_ERROR);
        }
        else if( e == PlayerEvent.NEW_PROGRAM_METADATA){
            // Clearing this stops the live metadata timeout from force-starting a session.
            metadataStartTime = 0;
            String metadata = b.getString("metaDataString");
            parseProgramMetadata(metadata);
            adState.pod = 0L;
        }

        return false;
    }

    @Override
    public boolean onAdEvent(AdEvent2 e, Bundle b) {
        if (e != AdEvent2.REQUEST_CC_PRINT_TO_TEXTBOX)
            Logger.logDebug("AdobeExperienceManager", "onInternalEvent " + e + " " + b);
        boolean ret = false;
        switch (e) {
            case REQUEST_SEEK:
                // The flag makes the next playhead tick or buffering completion send
                // SEEK_COMPLETE.
                eventFlags.isPendingSeekEnd = true;
                fireEvent(AnalyticsEvent.SEEK_START);
                break;
            case EVENT_SEEK_STARTED:
                // Only seeks across blocks clear isChapter, without a CHAPTER_COMPLETE, so the
                // next content start can open a new chapter.
                boolean isSeekingStream = b.getInt("fromBlockIndex") != b.getInt("toBlockIndex");
                clearChapterState(isSeekingStream);
                break;
            case EVENT_NEW_METADATA:
                byte[] metaDataByteArr = b.getByteArray("metadata");
                if (metaDataByteArr != null) {
                    String metaDataData = new String(metaDataByteArr);
                }
                break;
            case EVENT_STREAM_BEACON:
                // Opens a session from beacon data only while no session is open and the stream is
                // still treated as live; curIsVod defaults to true here.
                if(!eventFlags.videoLoaded && !videoState.isVod) {
                    videoState.isVod = b.getBoolean("curIsVod", true);
                    videoState.name = b.getString("title", "No Name");
                    videoState.id   = b.getString("event_id", "No ID");
                    videoState.duration = b.getDouble("duration", 0.0);
                    fireVideoLoad();
                }
                break;
            case EVENT_INCOMING_VAST_AD:
                if (!videoState.isVod) {
                    // Live streams take the ad duration from the incoming VAST ad; for VOD it is
                    // read on STREAMINFO_AD_STARTED.
                    adState.duration = b.getDouble("duration", 0.0);
                }
                break;
            case EVENT_USER_DATA:
                String userJson = b.getString("userData");
                try {
                    if(userJson != null) {
                        JSONObject jsonObj = new JSONObject(userJson);
                        // optJSONObject yields null when there is no heartbeat object, which then
                        // replaces any earlier custom JSON.
                        JSONObject hb = jsonObj.optJSONObject("heartbeat");
                        contextData.customJson = hb;
                    }
                } catch(JSONException e1) {
                    e1.printStackTrace();
                }                
            break;
        }
        return ret;
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent e, Bundle b) {
        if (e != PlaybackEvent.VIDEO_PLAYHEAD)
            Logger.logDebug("AdobeExperienceManager", "onVideoEvent " + e + " " + b);
        // VideoEvents
        switch (e) {
            case VIDEO_BITRATE_CHANGED:
                qoeState.bitrate = b.getInt("bitrate");
                fireEvent(AnalyticsEvent.BITRATE_CHANGE);
                break;
            case VIDEO_STARTED:
                // Converts the stored load timestamp into elapsed time; loading at 1000 ms and
                // starting at 3500 ms gives 2500.
                videoState.time_to_first_frame = new Date().getTime() - videoState.time_to_first_frame;
                videoState.firstFrameRendered = true;
                if(!videoState.isVod){
                    // Live streams start the metadata timeout clock here.
                    this.metadataStartTime = System.currentTimeMillis();
                }
                break;
            case VIDEO_PLAYHEAD:
                /* Logic to compare playhead postions */
                if (!videoState.isVod) {
                    // The stored playhead is compared with the previous tick's value, not the new
                    // sample; live playheads are seconds since midnight UTC rather than stream
                    // positions.
                    playheadUpdated = Math.abs(videoState.playhead - lastPlayhead) > 0.8f;
                    int currentSec = currentSecondsOfDay();
                    if (playheadUpdated) {
                        videoState.playhead = currentSec;
                        Logger.logDebug("PLAYHEADUPDATED", "Playhead " + videoState.playhead);
                    }
                    lastPlayhead = currentSec;
                } else {
                    // For VOD the bundle gives milliseconds; a position of 12600 ms becomes 12.6
                    // and rounds to a playhead of 13.
                    playheadUpdated = Math.abs(videoState.playhead - lastPlayhead) > 0.8f;
                    if (playheadUpdated) {
                        double curPos = b.getLong("position") / 1000d;
                        videoState.playhead = Math.round(curPos); //seconds
                    }

                    // Duration is refreshed from the player on every VOD tick, overriding the
                    // value parsed at load.
                    videoState.duration = b.getLong("duration") / 1000d;
                    lastPlayhead = Math.round(b.getLong("position") / 1000d);
                }
                if (eventFlags.isPendingSeekEnd) {
                    fireEvent(AnalyticsEvent.SEEK_COMPLETE);
                    eventFlags.isPendingSeekEnd = false;
                }
                // If live metadata has not arrived within the configured timeout, a session and
                // chapter are forced; fireVideoLoad logs and returns if a session is already open.
                if (this.metadataStartTime != 0 && System.currentTimeMillis() - this.metadataStartTime > JalvilixConfig.getInstance().timeoutConfig.metadataLookupTimeout) {
                    this.metadataStartTime = 0;
                    Logger.logDebug("AdobeExperienceManager", "Metadata Lookup timeout occurred! Force starting HB Analytics");
                    fireVideoLoad();
                    fireChapterStart();
                }

                if(playheadUpdated && tracker != null)
                    tracker.updateCurrentPlayhead(videoState.playhead);

                break;
            case VIDEO_PAUSED:
                // Checking isPlaying keeps repeated pause or resume callbacks from sending
                // duplicate tracker calls.
                if(eventFlags.isPlaying)
                    fireEvent(AnalyticsEvent.PAUSE);
                break;
            case VIDEO_RESUMED:
                if(!eventFlags.isPlaying)
                    fireEvent(AnalyticsEvent.PLAY);
                break;
            case VIDEO_ENDED:
                // A natural end sends VIDEO_COMPLETE but leaves the session open; an explicit stop
                // ends the session without completing it.
                if (!b.getBoolean("isStopped", false)) { //onCompletion
                    completeVideo();
                } else { //Video Stopped
                    Logger.logDebug("AdobeExperienceManager", "AdobeExperience unloading video.");
                    fireVideoUnload();
                }
                break;
            case VIDEO_BUFFERING_STARTED:
                fireEvent(AnalyticsEvent.BUFFER_START);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                fireEvent(AnalyticsEvent.BUFFER_COMPLETE);
                if (eventFlags.isPendingSeekEnd) {
                    fireEvent(AnalyticsEvent.SEEK_COMPLETE);
                    eventFlags.isPendingSeekEnd = false;
                }
                break;
            case VIDEO_PLAYBACK_ERROR:
                int error = b.getInt("err_what");
                // The renderer init error ordinal maps to MANIFEST_ERROR and code -4 to
                // EXCESSIVE_BUFFERING; every other code is reported as VIDEO_CRASH.
                if (error == JalvilixPlayer2.PlayerErrorType.RendererInitError.ordinal()) {
                    eventFlags.triggerErrorString = ErrorType.MANIFEST_ERROR.toString();
                } else if (error == -4) {
                    eventFlags.triggerErrorString = ErrorType.EXCESSIVE_BUFFERING.toString();
                } else {
                    eventFlags.triggerErrorString = ErrorType.VIDEO_CRASH.toString();
                }
                fireEvent(AnalyticsEvent.VIDEO_ERROR);
                break;
            case STREAMINFO_AD_STARTED:
                // Set ad id, name and position fields.
                finishCurrentEvent();
                adState.adid = getAdId(b);
                adState.adName = getAdName(b);
                if (videoState.isVod) {
                    // VOD positions come from seq and values below 1 are raised by one, so seq 0
                    // becomes 1 while seq 3 stays 3; live ads simply count up within the pod.
                    adState.position = b.getInt("seq");
                    if (adState.position < 1)
                        adState.position += 1;
                } else {
                    adState.position++;
                }
                adState.duration = b.getDouble("duration", 0.0);
                fireAdStart();
                break;
            case STREAMINFO_ADPOD_STARTED:
                // IMA-stitched breaks may arrive before playback is reported, so PLAY is sent
                // first to move the tracker into playing.
                if (b.getString("adStitcherType", "").toLowerCase().equalsIgnoreCase("ima") && !eventFlags.isPlaying) {
                    fireEvent(AnalyticsEvent.PLAY);
                    eventFlags.isPlaying = true;
                }
                finishCurrentEvent();
                if(b.containsKey("contentTS")){
                    videoState.playhead = b.getDouble("contentTS");
                }
                adState.position = 0;
                if (b.containsKey("adPodIndex")) {
                    // adPodIndex is zero-based, so index 0 becomes pod 1; without it the pod
                    // counter increments.
                    adState.pod = b.getInt("adPodIndex") + 1;
                } else {
                    adState.pod++;
                }
                String adbreakType = b.getString("type");
                // Defaults to Pre-roll unless type says midroll or postroll.
                adState.adName = "Pre-roll";
                if (adbreakType != null) {
                    if (adbreakType.equalsIgnoreCase("midroll")) {
                        adState.adName = "Mid-roll";
                    } else if (adbreakType.equalsIgnoreCase("postroll")) {
                        adState.adName = "Post-roll";
                    }
                }
                // fireEvent ignores this while a break is already open.
                fireEvent(AnalyticsEvent.AD_BREAK_START);
                break;
            case STREAMINFO_CONTENT_STARTED:
                adState.position = 0;
                // Setting isStopping before finishCurrentEvent makes it close an open ad break as
                // well as any ad.
                eventFlags.isStopping = true;
                finishCurrentEvent();
                if(videoState.isVod){
                    // A missing or zero blockdur falls back to the whole video duration; block is
                    // zero-based, so block 0 becomes chapter position 1.
                    chapterState.duration = b.getInt("blockdur") > 0 ?  b.getInt("blockdur") : videoState.duration;
                    chapterState.position = (long) (b.getInt("block") + 1);
                    chapterState.startTime = b.getInt("blockStartTime");
                } else {
                    // Live chapters have no known length and are numbered on from the last
                    // position, starting at the current playhead.
                    chapterState.duration = -1.0;
                    chapterState.position++;
                    chapterState.startTime = videoState.playhead;
                }

                fireChapterStart();
                break;
            case STREAMINFO_SLATE_STARTED:
                // Slates are tracked as an extra ad: pod and position advance and duration -1
                // marks an unknown length.
                finishCurrentEvent();
                adState.pod++;
                adState.position++;
                adState.duration = -1.0;
                // AD_COMPLETE only reaches the tracker while an ad break is open; both branches
                // end in fireAdStart.
                if (eventFlags.isAd)
                    fireEvent(AnalyticsEvent.AD_COMPLETE);
                else if (eventFlags.isChapter)
                    fireEvent(AnalyticsEvent.CHAPTER_COMPLETE);
                else {
                    fireAdStart();
                    break;
                }
                fireAdStart();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Yields 0 to 86399 in UTC; 01:02:03 gives 3600 + 120 + 3 = 3723.
     */
    private int currentSecondsOfDay() {
        Calendar timeStamp = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        return (((timeStamp.get(Calendar.HOUR_OF_DAY) * 60) * 60) + (timeStamp.get(Calendar.MINUTE) * 60)) + timeStamp.get(Calendar.SECOND);
    }

    /**
     * Besides opening the session this marks playback as running, so a later VIDEO_PAUSED sends
     * PAUSE.
     */
    private void fireVideoLoad() {
        if (eventFlags.videoLoaded) {
            Logger.logError("AdobeExperienceManager", "fireVideoLoad() called event though video is already loaded!");
            return;
        }
        eventFlags.videoLoaded = true;
        eventFlags.isPlaying = true;
        fireEvent(AnalyticsEvent.VIDEO_LOAD);
    }

    /**
     * Closes open spans first so the complete call follows their completions.
     */
    private void completeVideo() {
        if (eventFlags.videoLoaded){ // send additional play event if necessary
            finishCurrentEvent();
            fireEvent(AnalyticsEvent.VIDEO_COMPLETE);
        }
    }

    /**
     * Ends the session, then resets every holder through resetState.
     */
    private void fireVideoUnload() {
        if (!eventFlags.videoLoaded) {
            Logger.logError("AdobeExperienceManager", "fireVideoUnload() called but video not loaded yet!");
        } else {
            fireEvent(AnalyticsEvent.VIDEO_UNLOAD);
            eventFlags.videoLoaded = false;
            resetState();
        }
    }

    /**
     * Sends PLAY once per session before the first completion, then closes chapter and ad, and the
     * ad break only when isStopping is set; isStopping is always cleared afterwards.
     */
    private void finishCurrentEvent() {
        if (!eventFlags.videoLoaded) {
            Logger.logError("AdobeExperienceManager", "finishCurrentEvent before video load");
        } else {
            Logger.logDebug("AdobeExperienceManager", "AdobeExperience: IsChapter: " + eventFlags.isChapter + "\tisAd: " + eventFlags.isAd);
            if(!eventFlags.hasStarted){
                fireEvent(AnalyticsEvent.PLAY);
                eventFlags.hasStarted = true;
            }
            if (eventFlags.isChapter) {
                fireEvent(AnalyticsEvent.CHAPTER_COMPLETE);
            } // if previous was an ad, finish ad event, otherwise just complete
            if (eventFlags.isAd) {
                fireEvent(AnalyticsEvent.AD_COMPLETE);
            }
            if (eventFlags.isAdPod && eventFlags.isStopping) {
                fireEvent(AnalyticsEvent.AD_BREAK_COMPLETE);
            }
            eventFlags.isStopping = false;
        }
    }

    /**
     * Only clears the flag and sends nothing to the tracker.
     */
    private synchronized void clearChapterState(boolean seekStream) {
        Logger.logDebug("AdobeExperienceManager", "AdobeExperience clear event states: " + seekStream);
        if(seekStream){
            eventFlags.isChapter = false;
        }
    }

    /**
     * A second start while a chapter is open is refused, so callers must close it first or rely on
     * the seek path clearing isChapter.
     */
    private void fireChapterStart() {
        if(eventFlags.isChapter) {
            Logger.logError("AdobeExperienceManager", "Chapter has already started. Cannot fire chapter start");
            return;
        }
        if (tracker == null) {
            Logger.logDebug("AdobeExperienceManager", "AdobeExperience event: CHAPTER_START is not fired because vplugin is not initialized yet");
            return;
        }
        // finish current event - adbreak|chapter
        finishCurrentEvent();

        fireEvent(AnalyticsEvent.CHAPTER_START);
    }

    /**
     * Does not close the previous span itself; callers run finishCurrentEvent first.
     */
    private void fireAdStart() {
        if (!eventFlags.videoLoaded) {
            Logger.logError("AdobeExperienceManager", "fireAdStart before video load");
        } else {
            if (tracker == null) {
                Logger.logDebug("AdobeExperienceManager", "AdobeExperience event: AD_START is not fired. AdobeExperience library not initialized.");
            }
            else {
                fireEvent(AnalyticsEvent.AD_START);
            }
        }
    }

    /**
     * Synchronized so callbacks and the delayed main-thread reset cannot interleave tracker calls
     * and flag updates.
     */
    private synchronized void fireEvent(AnalyticsEvent e) {
        // only load and error events are fired before the video is loaded
        if (e != AnalyticsEvent.VIDEO_LOAD &&
                e != AnalyticsEvent.VIDEO_ERROR &&
                eventFlags.videoLoaded == false) {
            Logger.logDebug("AdobeExperienceManager", "AdobeExperience event: ignored " + e + " video is not loaded yet.");
            return;
        }
        if (tracker == null) {
            Logger.logDebug("AdobeExperienceManager", "AdobeExperience event: " + e.toString() + " is not fired because vplugin is not initialized yet");
            return;
        }
        Logger.logDebug("AdobeExperienceManager", "AdobeExperience FIRING " + e + "!");
        Logger.logDebug("AdobeExperienceManager", "AdobeExperience event: "  + e + " ");
        switch (e) {
            // state transitions and completed events
            case VIDEO_LOAD:
                tracker.trackSessionStart(buildMediaObject(), contextData.getPrimaryMetadata());
                break;
            case VIDEO_UNLOAD:
                tracker.trackSessionEnd();
                eventFlags.isAd = false;
                // Clearing hasStarted makes the next session send a fresh PLAY before its first
                // completion.
                eventFlags.hasStarted = false;
                break;
            case PLAY:
                tracker.trackPlay();
                // PLAY during an ad arms isStopping so the next finishCurrentEvent also closes the
                // ad break.
                if(eventFlags.isAd){
                    eventFlags.isStopping = true;
                } else {
                    eventFlags.hasStarted = true;
                }
                eventFlags.isPlaying = true;
                break;
            case PAUSE:
                tracker.trackPause();
                eventFlags.isPlaying = false;
                break;
            case VIDEO_COMPLETE:
                tracker.trackComplete();
                break;
            case VIDEO_ERROR:
                tracker.trackError(eventFlags.triggerErrorString.toLowerCase(Locale.ENGLISH));
                // Any error leads to a delayed teardown of the session and tracker.
                scheduleReset();
                break;
            // media events ...
            case SEEK_START:
                tracker.trackEvent(Media.Event.SeekStart, null, null);
                break;
            case SEEK_COMPLETE:
                tracker.trackEvent(Media.Event.SeekComplete, null, null);
                break;
            case BUFFER_START:
                tracker.trackEvent(Media.Event.BufferStart, null, null);
                break;
            case BUFFER_COMPLETE:
                tracker.trackEvent(Media.Event.BufferComplete, null, null);
                break;
            case AD_START:
                eventFlags.isAd = true;
                tracker.trackEvent(Media.Event.AdStart, buildAdData(), contextData.getSecondaryMetadata());
                break;
            case AD_COMPLETE:
                // Returns before the final "fired" log when no ad break is open.
                if(!eventFlags.isAdPod)
                    return;
                eventFlags.isAd = false;
                tracker.trackEvent(Media.Event.AdComplete, null, null);
                break;
            case AD_BREAK_COMPLETE:
                tracker.trackEvent(Media.Event.AdBreakComplete, null, null);
                eventFlags.isAdPod = false;
                break;
            case AD_BREAK_START:
                // Keeps at most one ad break open; a second start is dropped until
                // AD_BREAK_COMPLETE clears isAdPod.
                if(eventFlags.isAdPod)
                    return;
                tracker.trackEvent(Media.Event.AdBreakStart, buildAdBreakData(), null);
                eventFlags.isAdPod = true;
                break;
            case CHAPTER_START:
                eventFlags.isChapter = true;
                tracker.trackEvent(Media.Event.ChapterStart, buildChapterData(), contextData.getFallbackMetadata());
                break;
            case CHAPTER_COMPLETE:
                eventFlags.isChapter = false;
                tracker.trackEvent(Media.Event.ChapterComplete, null, null);
                break;
            case BITRATE_CHANGE:
                // Long division by 1000 keeps whole seconds only, so 2500 ms is reported as a
                // startup time of 2.0.
                double startupTime = videoState.firstFrameRendered ? videoState.time_to_first_frame / 1000 : 0;
                HashMap<String, Object> qoe = Media.createQoEObject(qoeState.bitrate, startupTime, qoeState.fps, qoeState.droppedFrames);
                tracker.updateQoEObject(qoe);
                tracker.trackEvent(Media.Event.BitrateChange, null, null);
                break;
            default:
                Logger.logDebug("AdobeExperienceManager", "Unhandled player event: " + e.toString());
                break;
        }
        Logger.logDebug("AdobeExperienceManager", "AdobeExperience event: " + e.toString() + " fired.");
    }

    /**
     * Each new program ends the current session and opens a fresh one with a chapter named after
     * the program; invalid JSON throws before anything is unloaded and is only printed.
     */
    private void parseProgramMetadata(String s) {
        try {
            JSONObject json = new JSONObject(s);
            if(eventFlags.videoLoaded){
                completeVideo();
                fireVideoUnload();
            }

            if(eventFlags.isChapter){
                finishCurrentEvent();
            }

            // Restarts pod numbering and sets the chapter position to 1 for the new program.
            resetProgramState();
            JSONObject curEvent = json.optJSONObject("event");
            if(curEvent == null) {
                Logger.logError("AdobeExperienceManager", "AdobeExperience is unable to parse event metadata ");
                return;
            }

            if(curEvent.has("def_title")) {
                chapterState.videoName = curEvent.getString("def_title");
            }
            if(curEvent.has("upload_id")) {
                chapterState.videoId = curEvent.getString("upload_id");
            }

            // Both broadcast timestamps are needed for a chapter duration; otherwise the reset
            // value of -1 stays and is reported as 0.
            if(curEvent.has("ts_broadcast_start") && curEvent.has("ts_broadcast_end")){
                chapterState.duration = parseBroadcastDuration(curEvent);
            }

            // The unload above cleared videoLoaded, so this normally opens a new session whose
            // duration is the broadcast length.
            if(!eventFlags.videoLoaded){
                videoState.duration = parseBroadcastDuration(curEvent);
                fireVideoLoad();
            }
            fireChapterStart();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resetProgramState() {
        adState.pod = 0L;
        chapterState.position = 1L;
    }

    /**
     * A start of 1000 and an end of 4600 give 3600; a missing or non-numeric timestamp makes
     * parseDouble throw and the method returns 0.0.
     */
    double parseBroadcastDuration(JSONObject json) {
        String broadcastStart = json.optString("ts_broadcast_start");
        String broadcastEnd = json.optString("ts_broadcast_end");
        double duration = 0.0;
        try {
            Double start = Double.parseDouble(broadcastStart);
            Double end = Double.parseDouble(broadcastEnd);
            if (start != null && end != null) {
                duration = end - start;
            } else {
                duration = videoState.duration;
            }
        } catch (NumberFormatException e) {
            Logger.logDebug("AdobeExperienceManager", e.toString());
        }
        return duration;
    }
}
