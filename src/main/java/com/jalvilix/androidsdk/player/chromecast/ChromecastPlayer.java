/*
 * Drives playback on a Cast receiver and republishes what it reports as SDK player and ad events.
 * Public methods do not call the receiver directly: they pack arguments into a Bundle and post a
 * PlayerCommand to a main-looper Handler, which fetches the current RemoteMediaClient and runs the
 * command. Position and duration reads instead post a FutureTask to the main thread and wait up to
 * 200 ms for its result. Stream and ad callbacks (StreamListener) and receiver progress both feed
 * onPosition and the ad events, with playheadMs and the current Playable as shared state. loadItem
 * calls reset first and then posts Load, which registers the progress listener that later commands
 * rely on.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.AbstractMediaPlayer;
import com.jalvilix.androidsdk.player.AdBreakTracker;
import com.jalvilix.androidsdk.player.StreamListener;
import com.jalvilix.androidsdk.player.StreamTracker;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.ChromecastPayloads;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands and callbacks can arrive on any thread, but every RemoteMediaClient call is routed
 * through messageHandler so it runs on the main looper.
 */
public class ChromecastPlayer extends AbstractMediaPlayer implements StreamListener {

    /**
     * Each constant's ordinal is used as Message.what and mapped back with values()[msg.what], so
     * senders and the handler must use this same enum.
     */
    private enum PlayerCommand {
        Load,
        Mute,
        Unmute,
        SeekTo,
        Play,
        Pause,
        Stop,
        Volume,
        CaptionLanguage,
        AvailableCaption,
        PlaybackRate,
        Reset
    }

    /**
     * One ad break built by parseAdBreaks from the "start", "end", "break_duration" and
     * "break_idx" fields of an incoming message, with its raw ad objects copied into ads.
     */
    public static class AdBreak {
        public double start;
        public double end;
        public double duration;
        public JSONArray ads;
        public int index;

        AdBreak(double start, double end, double duration, int index) {
            this.start = start;
            this.end = end;
            this.duration = duration;
            this.ads = new JSONArray();
            this.index = index;
        }

        @Override
        public String toString() {
            return "AdBreak{" +
                    "start=" + start +
                    ", end=" + end +
                    ", duration=" + duration +
                    ", ads=" + ads +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * Included by loadItem in the receiver payload; it is held as given, so changes made to the
     * object later still show up in the next load.
     */
    private JSONObject customData;
    /**
     * Cached client, reassigned from the current cast session each time a command is handled; the
     * public methods that send commands return early while it is still null, so in practice only
     * loadItem can post before the first command has run.
     */
    private RemoteMediaClient remoteMediaClient;

    private final WeakReference<Context> contextRef;
    /**
     * Created on the first Load, kept across loads, and detached and nulled by the Reset command.
     */
    private PlaybackProgressListener progressListener;
    private Handler messageHandler;

    /**
     * Last playhead in milliseconds, set by onPosition, compared against the duration in
     * notifyEndIfFinished and saved as the resume point in close; reset stores -1 here.
     */
    private long playheadMs;
    /**
     * Position returned by getPosition while a time source is set; -1 means none known.
     */
    private long lastKnownPosition = -1;

    private Playable playlistItem;
    private List<AdBreak> adBreaks;
    private String customUrl;

    private StreamTracker timeSource;
    private AdBreakTracker adTracker;

    /**
     * The handler is created before anything else, so any command posted from here on has a target
     * on the main looper.
     */
    public ChromecastPlayer(Context context) {
        this.contextRef = new WeakReference<>(context);
        initMessageHandler();
        startPeriodicEvents();
        setState(PlayerStatus.Idle, "Chromecast is Ready");
    }

    /**
     * Checks the chain context, session manager, current session, remote client from the start and
     * logs the first link that is null; true means no command may run.
     */
    private boolean isCastSessionUnavailable() {
        String errMsg;
        if (CastContext.getSharedInstance(contextRef.get()) == null) {
            errMsg = "CastContext is not available";
        } else if (CastContext.getSharedInstance(contextRef.get()).getSessionManager() == null) {
            errMsg = "SessionManager is not available";
        } else if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession() == null) {
            errMsg = "CastSession is not available";
        } else if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession().getRemoteMediaClient() == null) {
            errMsg = "RemoteMediaClient is not available";
        } else {
            return false;
        }
        Logger.logError(TAG, errMsg);
        return true;
    }

    /**
     * Reads the approximate stream position from the remote media client.
     * Meant to run on the main thread.
     * @return - player position/elapsed time, 0 when there is no remote media client
     */
    private Long getPlayerPosition() {
        return remoteMediaClient != null ? remoteMediaClient.getApproximateStreamPosition() : 0L;
    }

    /**
     * Reads the stream duration from the remote media client.
     * Meant to run on the main thread.
     * @return - player stream duration
     */
    private Long getStreamDuration() {
        // No null check here; getDuration tests remoteMediaClient before posting this task.
        return remoteMediaClient.getStreamDuration();
    }

    /**
     * Selection order: first text track whose language matches the code ignoring case, else the
     * first text track of any language, else all tracks off. Example: tracks [audio id 1, text
     * "en" id 2, text "es" id 3] with code "ES" selects 3, with "fr" selects 2, and with null
     * selects nothing.
     */
    private void setCaptionLanguage(String languageCode) {
        try {
            //Always need the chromecast client
            if (remoteMediaClient == null)
                return;

            //No language ...turn off subtitles
            if (languageCode == null) {
                remoteMediaClient.setActiveMediaTracks(new long[0]);
                return;
            }

            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo == null)
                return;

            List<MediaTrack> mediaTracks = mediaInfo.getMediaTracks();
            if (mediaTracks == null)
                return;

            Long trackIdToSet = null;

            //Try to find the matching trackId based on the "languageCode"
            for (MediaTrack aMediaTrack : mediaTracks) {
                if (aMediaTrack.getType() == MediaTrack.TYPE_TEXT) {
                    if (aMediaTrack.getLanguage() != null) {
                        if (aMediaTrack.getLanguage().equalsIgnoreCase(languageCode)) {
                            trackIdToSet = aMediaTrack.getId();
                            break;
                        }
                    }
                }
            }

            //If there's no trackId to set caption to, then let's just pick any text track as default
            if ((trackIdToSet == null) && (mediaTracks.size() > 0)) {
                for (MediaTrack aMediaTrack : mediaTracks) {
                    if (aMediaTrack.getType() == MediaTrack.TYPE_TEXT) {
                        trackIdToSet = aMediaTrack.getId();
                        break;
                    }
                }
            }


            //We have a non-null trackId to set...so let's set it!
            if (trackIdToSet != null) {
                remoteMediaClient.setActiveMediaTracks(new long[]{trackIdToSet});
                return;
            }


            //The code can arrive here when the media info has NO text tracks at all
            //So, turn off subtitles
            remoteMediaClient.setActiveMediaTracks(new long[0]);

        } catch (Exception anyException) {
            ; //Fail silently
        }
    }

    /**
     * The caller blocks for up to 200 ms while the main thread runs getPlayerPosition. This must
     * not be called on the main thread, because the posted task could not run until the wait
     * ended, so it would time out and return -1.
     */
    private Long fetchPlayerPosition() {
        FutureTask<Long> positionTask = new FutureTask<>(this::getPlayerPosition);
        new Handler(Looper.getMainLooper()).post(positionTask);
        try {
            return positionTask.get(200, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.logError(TAG, "Error getting player position: " + e.getLocalizedMessage());
            // -1 marks a failed or timed-out read, unlike the 0 that getPlayerPosition returns
            // when no client exists.
            return -1L;
        }
    }

    private void initMessageHandler() {
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Commands queued before close are dropped here, not run against the receiver.
                if (isClosed()) {
                    Logger.logError(TAG, getClass() + " is called after being closed.");
                    return;
                }

                PlayerCommand cmd = PlayerCommand.values()[msg.what];
                Bundle bundle = new Bundle();

                // Commands posted with a null obj get an empty Bundle, so the keyed reads below
                // fall back to their defaults.
                if (msg.obj != null)
                    bundle = (Bundle) msg.obj;

                if (isCastSessionUnavailable())
                    return;

                // Re-read for every command so that a session change between commands is picked
                // up; this is also the only place the cached field is filled.
                remoteMediaClient = CastContext.getSharedInstance(contextRef.get()).getSessionManager().
                        getCurrentCastSession().getRemoteMediaClient();

                if (remoteMediaClient == null) return;

                MediaLoadOptions mediaLoadOptions = null;
                MediaInfo mediaInfo = null;

                switch (cmd) {
                    case Load:

                        //Listen for remote media status changes
                        remoteMediaClient.registerCallback(new MediaCallback());

                        //Track the playback progress
                        if (progressListener == null) {
                            progressListener = new PlaybackProgressListener();
                        }
                        // Progress is reported about every 50 ms and goes through
                        // PlaybackProgressListener into onPosition.
                        remoteMediaClient.addProgressListener(progressListener, 50);

                        //Assemble the media load options ...need it for seek position when loading VOD
                        MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
                        builder.setAutoplay(true);
                        if (playlistItem != null) {
                            if (playlistItem.isVod()) {
                                // The resume position in milliseconds is applied only for VOD
                                // items, and getLong yields 0 if loadItem did not put the key;
                                // live items always start at the receiver's default point.
                                long position = bundle.getLong("seekTo");
                                builder.setPlayPosition(position);
                            }
                        }
                        mediaLoadOptions = builder.build();

                        //Get the media info and start playback
                        mediaInfo = bundle.getParcelable("mediaInfo");
                        remoteMediaClient.load(mediaInfo, mediaLoadOptions);
                        break;


                    case Stop:
                        // State moves to Idle before the stop request is sent, so listeners see
                        // Idle even if the receiver has not stopped yet.
                        setState(PlayerStatus.Idle, "Chromecast Stop");
                        remoteMediaClient.stop();
                        break;

                    case Mute:
                        remoteMediaClient.setStreamMute(true);
                        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_MUTED, null);
                        break;

                    case Unmute:
                        remoteMediaClient.setStreamMute(false);
                        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_UNMUTED, null);
                        break;

                    case SeekTo:
                        // Position is in milliseconds; a missing key gives -1, and any negative
                        // value skips the seek.
                        long position = bundle.getLong("position", -1l);
                        if (position > -1) {
                            MediaSeekOptions mediaSeekOptions = new MediaSeekOptions.Builder().setPosition(position).build();
                            remoteMediaClient.seek(mediaSeekOptions);
                        }
                        break;

                    case Play:
                        setState(PlayerStatus.Playing, "Chromecast played");
                        remoteMediaClient.play();
                        break;

                    case Pause:
                        setState(PlayerStatus.Paused, "Chromecast paused");
                        remoteMediaClient.pause();
                        break;

                    case Volume:
                        // Only 0.0 to 1.0 inclusive reaches the receiver; an out-of-range or
                        // missing value is ignored, even though setVolume has already returned
                        // true.
                        double volume = bundle.getDouble("volume", -1);
                        if (volume >= 0.0 && volume <= 1.0) {
                            remoteMediaClient.setStreamVolume(volume);
                        }
                        break;

                    case CaptionLanguage:
                        String languageCode = bundle.getString("languageCode");
                        setCaptionLanguage(languageCode);
                        break;

                    case PlaybackRate:
                        // A missing speed key applies the normal rate of 1.0.
                        double playbackRate = bundle.getDouble("speed", 1.0);
                        remoteMediaClient.setPlaybackRate(playbackRate);
                        //Falls through: the available captions are published afterwards as well
                    case AvailableCaption:
                        // Maps each text track id to its language, which may be null; the map is
                        // published only when the media info and its track list exist, even if no
                        // text tracks were found.
                        Map<Long, String> ccListMap = new HashMap<>();
                        if (remoteMediaClient != null) {
                            mediaInfo = remoteMediaClient.getMediaInfo();
                            if (mediaInfo != null) {
                                List<MediaTrack> mediaTracks = mediaInfo.getMediaTracks();
                                if (mediaTracks != null) {
                                    for (MediaTrack mediaTrack : mediaTracks) {
                                        if (mediaTrack.getType() == MediaTrack.TYPE_TEXT) {
                                            ccListMap.put(mediaTrack.getId(), mediaTrack.getLanguage());
                                        }
                                    }
                                    Bundle ccBundle = new Bundle();
                                    // HashMap is Serializable, so the cast holds for this map.
                                    ccBundle.putSerializable("ccListMap", (Serializable) ccListMap);
                                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_WVTT_CC_AVAILABLE, ccBundle);
                                }
                            }
                        }
                        break;

                    case Reset:
                        if (progressListener != null) {
                            // Detaches the listener on the main thread, in step with the
                            // addProgressListener call made by Load.
                            remoteMediaClient.removeProgressListener(progressListener);
                            progressListener = null;
                        }
                        break;
                }

            }
        };
    }


    @Override
    public void onPeriodicUpdate() {

    }

    /**
     * The float volume is widened to double, and its range is checked only later in the handler.
     */
    @Override
    public boolean setVolume(float vol) {
        if (remoteMediaClient == null)
            return false;

        Bundle bundle = new Bundle();
        bundle.putDouble("volume", vol);
        messageHandler.obtainMessage(PlayerCommand.Volume.ordinal(), bundle).sendToTarget();
        return true;
    }

    /**
     * With a time source, seconds are converted, e.g. 95.25 s gives 95250 ms. Otherwise the
     * receiver's duration is read on the main thread with a 200 ms timeout, and -1 is returned on
     * failure or when there is no client.
     */
    @Override
    public long getDuration() {
        if (remoteMediaClient == null) {
            return -1;
        }

        if (timeSource != null)
            return (long) (timeSource.getTotalDuration() * 1000.0);

        FutureTask<Long> durationTask = new FutureTask<>(this::getStreamDuration);
        new Handler(Looper.getMainLooper()).post(durationTask);
        try {
            return durationTask.get(200, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.logError(TAG, "Error getting player duration: " + e.getLocalizedMessage());
            return -1L;
        }
    }

    @Override
    public long getPosition() {
        // With a time source the receiver is not queried and the cached lastKnownPosition is
        // returned as is.
        if (timeSource != null) {
            return lastKnownPosition;
        }

        return fetchPlayerPosition();
    }

    @Override
    public JSONObject getMetadata() {
        return null;
    }


    /**
     * Returns false when no client is cached; otherwise it posts a Mute command and returns true
     * without waiting for it to run.
     */
    @Override
    public boolean hasMedia() {
        if (remoteMediaClient == null)
            return false;

        messageHandler.obtainMessage(PlayerCommand.Mute.ordinal(), null).sendToTarget();
        return true;
    }

    /**
     * Returns false when no client is cached; otherwise it posts a Pause command and returns true.
     */
    @Override
    public boolean hasFinished() {
        if (remoteMediaClient == null)
            return false;

        messageHandler.obtainMessage(PlayerCommand.Pause.ordinal(), null).sendToTarget();
        return true;
    }

    /**
     * Returns false when no client is cached; otherwise it posts a Play command and returns true.
     */
    @Override
    public boolean isReady() {
        if (remoteMediaClient == null)
            return false;

        messageHandler.obtainMessage(PlayerCommand.Play.ordinal(), null).sendToTarget();
        return true;
    }

    /**
     * Same as isReady: posts a Play command when a client is cached and returns true.
     */
    @Override
    public boolean isBuffering() {
        if (remoteMediaClient == null)
            return false;

        messageHandler.obtainMessage(PlayerCommand.Play.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean isEnded() {
        return false;
    }

    /**
     * Returns false when no client is cached; otherwise it posts an Unmute command and returns
     * true.
     */
    @Override
    public boolean isFailed() {
        if (remoteMediaClient == null) {
            return false;
        }

        messageHandler.obtainMessage(PlayerCommand.Unmute.ordinal(), null).sendToTarget();
        return true;
    }

    /**
     * Expects the "message" string to be JSON whose "args" array holds, at index 0, an array of
     * break objects. The list is replaced first, so a missing field or bad JSON ends parsing with
     * only the breaks read so far, and the error is logged.
     */
    public void parseAdBreaks(Bundle bundle) {
        try {
            adBreaks = new ArrayList<>();
            String stringData = bundle.getString("message");
            JSONObject whole = new JSONObject(stringData);
            JSONArray args = whole.optJSONArray("args").getJSONArray(0);
            for (int i = 0; i < args.length(); i++) {
                JSONObject ob = args.getJSONObject(i);
                double start = ob.getDouble("start");
                double end = ob.getDouble("end");
                double duration = ob.getDouble("break_duration");
                int index = ob.getInt("break_idx");
                AdBreak ad = new AdBreak(start, end, duration, index);
                JSONArray ads = ob.optJSONArray("ads");
                for (int adIndex = 0; adIndex < ads.length(); adIndex++) {
                    JSONObject jsAd = ads.getJSONObject(adIndex);
                    ad.ads.put(jsAd);
                }
                adBreaks.add(ad);
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    private static final String TAG = "JalvilixChromecastPlayer";

    private class PlaybackProgressListener implements RemoteMediaClient.ProgressListener {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            // The receiver's playhead, published as the stream tracker's would be.
            onPosition(progressMs / 1000.0, durationMs / 1000.0, 0, 0, 0, -1);
        }
    }

    private class MediaCallback extends RemoteMediaClient.Callback {

    }

    @Override
    public void onSeekTo(double position, int oldIndex, int newIndex) {
        Logger.logDebug("ANVHLS", "Player needs to seek to " + position + " from: " + oldIndex + " to " + newIndex);
        Bundle bundle = new Bundle();
        bundle.putInt("fromBlockIndex", oldIndex);
        bundle.putInt("toBlockIndex", newIndex);
        bundle.putDouble("seekPos", position);
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_SEEK_STARTED, bundle);
        //Now send seek request to player

        Bundle seekBundle = new Bundle();
        seekBundle.putLong("position", (long) (position * 1000));
        messageHandler.obtainMessage(PlayerCommand.SeekTo.ordinal(), seekBundle).sendToTarget();
    }

    @Override
    public void onCueEnded(int cueIndex) {
        Logger.logDebug("ANVHLS", "Ad ended. " + cueIndex);
        // Clears the ad flag on the current item; this uses playlistItem without a null check.
        playlistItem.setAd(false);
    }


    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    @Override
    public void onVastAdStarted(JSONObject adJson, int numPod, int numAds, double contentTimeSec, double totalDuration, String adType, double durations[], int adIndex, double adDur) {
        Logger.logDebug("ANVHLS", "Vast ad started. podInx:" + numPod + " numAds:" + numAds + " contentTs:" + contentTimeSec + " totDur: " + totalDuration + " type:" + adType + " adIndex:" + adIndex + " adDur:" + adDur);
        try {
            adJson.put("contentTS", contentTimeSec);
            adJson.put("adPodIndex", numPod);
            adJson.put("type", adType);
            adJson.put("realNumAds", numAds);
            adJson.put("pod_duration", totalDuration);
            JSONArray arr = new JSONArray();
            for (double duration : durations)
                arr.put(duration);
            adJson.put("realDurations", arr);
            adJson.put("realAdIndex", adIndex);
            adJson.put("duration", adDur);
            adJson.put("pod_duration", totalDuration);
        } catch (JSONException e) {
            Logger.logError(TAG, "Unable to cast vast str to json");
            return;
        }
        adTracker.handleAdInfo(adJson);
    }

    @Override
    public void onTracking(JSONArray trackingEvents) {
        // Only DASH items are handled. Each "breakEnd" tracking event publishes a pod-end plugin
        // event with its URL; a JSON failure stops the loop, and the end check still runs
        // afterwards.
        Logger.logDebug("ANVDASH", "AdPod ended");

        if (playlistItem.getStreamType() != Playable.StreamType.DASH)
            return;
        if (trackingEvents != null) {
            try {
                for (int i = 0; i < trackingEvents.length(); i++) {
                    JSONObject item = trackingEvents.getJSONObject(i);
                    // The optString default of null keeps events that have no "type" out of the
                    // comparison.
                    if ((item.optString("type", null) != null) && (item.optString("type").equalsIgnoreCase("breakEnd"))) {
                        Bundle addData = new Bundle();
                        addData.putString("url", item.getString("url"));
                        addData.putString("reason", "AdBreak-end impression");
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_POD_END, addData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError(TAG, "SmartXML parsing has failed.");
            }
        }

        notifyEndIfFinished();
    }

    @Override
    public void onAdPositions(double[] adStarts, double[] adList) {
        Logger.logDebug(TAG, "Ad List: ");
        for (int i = 0; i < adList.length; i++) {
            Logger.logDebug(TAG, "\t " + adList[i] + "\t " + adStarts[i]);
        }
        Bundle bundle = new Bundle();
        bundle.putDoubleArray("adlist", adList);
        SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_LIST, bundle);

    }

    @Override
    public void onAdInfo(int adIndex, double duration, JSONObject adInfo) {

        // The ad flag is set before the DASH check, so it changes for every stream type, while the
        // events below are sent only for DASH.
        playlistItem.setAd(true);

        if (playlistItem.getStreamType() != Playable.StreamType.DASH)
            return;
        Logger.logDebug("ANVDASH", "AdStarted: AdIndex:" + adIndex + "  dur:" + duration + " adInfo: " + adInfo);
        JSONObject json;
        Bundle bundle = new Bundle();
        try {
            json = new JSONObject(adInfo.getString("adJson"));
            // The duration is cut down to whole seconds, e.g. 14.7 becomes 14.
            json.put("duration", (int) duration);
            bundle.putString("adid", json.optString("ad_id", "NA"));
            bundle.putString("adTitle", json.optString("ad_title", "NA"));
            bundle.putString("vast", json.toString());
        } catch (JSONException e) {
            Logger.logError(TAG, "Could not export Ad Json Object from string.");
            e.printStackTrace();
        }
        // Published even when the JSON parse failed, in which case the bundle holds whatever keys
        // were put before the failure.
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_INCOMING_VAST_AD, bundle);

        //Now send the stream info event
        ArrayList<String> clickURL = new ArrayList<String>();
        ArrayList<String> expandURL = new ArrayList<String>();
        ArrayList<String> collapseURL = new ArrayList<String>();

        Bundle adBundle = new Bundle();
        // The sequence number is 1-based, so adIndex 0 is reported as seq 1.
        adBundle.putInt("seq", adIndex + 1);
        adBundle.putDouble("duration", duration);
        adBundle.putString("clickThroughURL", "");
        adBundle.putStringArrayList("clickTrackingURL", clickURL);
        adBundle.putStringArrayList("expand", expandURL);
        adBundle.putStringArrayList("collapse", collapseURL);
        // An ad with no "type" is reported as a midroll.
        adBundle.putString("type", adInfo.optString("type", "midroll"));
        SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, adBundle);
    }


    /**
     * Truncates to milliseconds, e.g. 12.3456 s gives playheadMs 12345, which is sent as both "ts"
     * and "position"; the other arguments besides playStartTime and the duration are not used.
     */
    @Override
    public void onPosition(double currentTimeSec, double totalDurationSec, double playStartTime, int currBlockDur, int numBlock, double lastKnownPDT) {
        //Remember the playhead and publish it as a playhead event
        playheadMs = (long) (currentTimeSec * 1000.0);

        Bundle bundle = new Bundle();
        bundle.putLong("ts", (long) (playheadMs));
        bundle.putLong("ots", (long) (playStartTime * 1000.0));
        bundle.putLong("position", playheadMs);
        bundle.putLong("duration", (long) (totalDurationSec * 1000.0));
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYHEAD, bundle);
    }

    @Override
    public void onAdBlockStarted(int numPod, int numAds, double adPodDuration, double alldurations[], String type, double contentTS, JSONArray vastArray) {

        // Only DASH items with at least one ad publish a pod-start event.
        if (playlistItem.getStreamType() != Playable.StreamType.DASH)
            return;

        if (numAds > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < alldurations.length; i++) {
                // Formats the durations for the log, e.g. {15, 30} becomes "[15.00 | 30.00 ]".
                sb.append(String.format(Locale.ENGLISH, "%.2f ", alldurations[i]));
                if (i < alldurations.length - 1) {
                    sb.append("| ");
                }
            }
            Logger.logDebug("ANVDASH", "AdPodStarted: AdPodIndex:" + numPod + " numAds:" + numAds + " type: " + type + " adPodDuration: " + adPodDuration + " durations:" + sb.append(']').toString());

            Bundle bundle = new Bundle();
            bundle.putDouble("duration", adPodDuration);
            bundle.putInt("numOfAds", numAds);
            bundle.putInt("adPodIndex", numPod);
            bundle.putDoubleArray("durations", alldurations);
            bundle.putString("type", type);
            bundle.putDouble("contentTS", contentTS);
            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, bundle);
        }

    }

    @Override
    public void onBlockEnded(int blockIndex, boolean isGraceful) {
        Logger.logDebug("ANVHLS", "Chapter ended: block " + blockIndex + " isGraceful: " + isGraceful);
    }


    @Override
    public void onStreamStart(double mpdstartSec, JSONObject jsonObject) {
        // A callback that arrives before an item is loaded or after reset has cleared it is
        // ignored.
        if (playlistItem == null) {
            return;
        }

        if (playlistItem.getStreamType() == Playable.StreamType.DASH)
            Logger.logDebug("ANVDASH", "onStreamStarted");
    }

    @Override
    public int findTrack(String captionLanguage) {
        Bundle bundle = new Bundle();
        bundle.putString("languageCode", captionLanguage);
        messageHandler.obtainMessage(PlayerCommand.CaptionLanguage.ordinal(), bundle).sendToTarget();
        return 0;
    }

    /**
     * The result arrives later as a VIDEO_WVTT_CC_AVAILABLE event, not as a return value.
     */
    public void requestAvailableCaptions() {
        messageHandler.obtainMessage(PlayerCommand.AvailableCaption.ordinal(), null).sendToTarget();
    }

    @Override
    public void onContentBlock(int block, double contentBlockTime, double position) {

        //Content is playing, so no ad is active
        playlistItem.setAd(false);


        Logger.logDebug("ANVHLS", "Chapter started: index:" + block + " dur:" + contentBlockTime);
        Bundle bundle = new Bundle();
        // Block length and start time are truncated to whole seconds, e.g. 29.9 becomes 29.
        bundle.putInt("blockdur", (int) contentBlockTime);
        bundle.putInt("block", block);
        bundle.putInt("blockStartTime", (int) position);
        SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_CONTENT_STARTED, bundle);
        // Clears the tracker's current ad once content resumes; adTracker is created in reset, so
        // loadItem must have run before this callback.
        adTracker.currentAd = new JSONObject();
    }

    /**
     * No-op without a cached client; the handler sets the rate and then also publishes the
     * available captions.
     */
    @Override
    public void setPlaybackRate(float speed) {
        if (remoteMediaClient == null)
            return;

        Bundle data = new Bundle();
        data.putDouble("speed", speed);
        messageHandler.obtainMessage(PlayerCommand.PlaybackRate.ordinal(), data).sendToTarget();
    }

    @Override
    public boolean seekTo(long ms) {
        if (remoteMediaClient == null)
            return false;

        try {
            // Seeks are accepted only in Ready, Playing or Paused; any other state logs and
            // returns false.
            if (EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused).contains(state2)) {

                //With a stream time source the seek goes through it instead of the remote client
                if (timeSource != null) {
                    // The time source takes seconds, e.g. 90500 ms becomes 90.5, while the SeekTo
                    // command takes milliseconds.
                    timeSource.seekTo(ms / 1000.0);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putLong("position", ms);
                    messageHandler.obtainMessage(PlayerCommand.SeekTo.ordinal(), bundle).sendToTarget();
                }

            } else {
                Logger.logError(TAG, "Seek video has failed. state: " + state2);
                return false;
            }
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }


    /**
     * With no time source this ends playback at once; otherwise it ends only when playheadMs has
     * reached getDuration, e.g. 60000 >= 60000. A failed duration read returns -1, which also
     * passes the check.
     */
    public void notifyEndIfFinished() {
        if ((timeSource == null) || (this.playheadMs >= getDuration())) {
            //Verify if playback is really finished then send VIDEO_ENDED to player
            Bundle bundle = new Bundle();
            bundle.putBoolean("isStopped", true);
            // Moves to Idle before publishing VIDEO_ENDED, so handlers of the event already see
            // the player as stopped.
            setState(PlayerStatus.Idle, "stop()");
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_ENDED, bundle);
        }
    }

    @Override
    public synchronized void close() {
        //remember playheadMS only for vod
        if (playlistItem != null) {
            if (playlistItem.isVod()) {
                // Stores the VOD playhead in the item's extras so that a later loadItem of the
                // same item sends it as "seekTo", and Load resumes from there.
                playlistItem.getExtras().putLong("seekTo", playheadMs);
            }
        }
        super.close();
    }

    @Override
    public synchronized void reset() {
        // Clears the per-item state in place and posts Reset so the progress listener is detached
        // on the main thread; loadItem calls this before storing the new item.
        Logger.logDebug(TAG, "ChromecastPlayer resetComponent fired");
        setState(PlayerStatus.Ready, "Chromecast is Ready");
        playlistItem = null;
        // -1 marks that no playhead has been reported for the new item yet.
        playheadMs = -1;
        lastKnownPosition = -1;
        adBreaks = new ArrayList<>();
        if (remoteMediaClient != null && progressListener != null)
            messageHandler.obtainMessage(PlayerCommand.Reset.ordinal(), null).sendToTarget();
        timeSource = null;
        adTracker = new AdBreakTracker();
        super.reset();
    }

    @Override
    public boolean loadItem(Playable item) {
        if (isClosed()) {
            Logger.logError(TAG, ChromecastPlayer.class + " is called after being closed.");
            return false;
        }
        // reset sets playlistItem to null, so the item must be assigned after this call, not
        // before.
        reset();
        this.playlistItem = item;
        String conUrl = null, val1 = null;
        String uploadId;
        int pos;
        JSONObject obj;
        // The two branches differ only in conUrl: the custom URL is used when it is non-empty, and
        // otherwise null is passed to the payload builder.
        if (customUrl != null && customUrl.length() > 0) {
            val1 = JalvilixConfig.getInstance().anvack;
            uploadId = item.getExtras().getString("upload_id");
            // seekTo holds milliseconds, saved by close from playheadMs, and is narrowed to int
            // for the payload.
            pos = (int) item.getExtras().getLong("seekTo");
            obj = customData;
            conUrl = customUrl;
        } else {
            val1 = JalvilixConfig.getInstance().anvack;
            uploadId = item.getExtras().getString("upload_id");
            pos = (int) item.getExtras().getLong("seekTo");
            obj = customData;
        }
        JSONObject val2 = ChromecastPayloads.createCustomPayload(val1, uploadId, pos, obj, conUrl);
        this.setState(PlayerStatus.Idle, "prepare()");
        MediaMetadata videoMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        String eCode = "http://127.0.0.1/index.html";
        String mType = item.getStreamType().getMimeType();
        // VOD items load as buffered streams and all others as live, and the content type follows
        // the item's stream type.
        MediaInfo mediaInfo = new MediaInfo.
                Builder(eCode).
                setStreamType(item.isVod() ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE).
                setContentType(mType).
                setMetadata(videoMetadata).
                setCustomData(val2).
                build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mediaInfo", mediaInfo);
        // A missing seekTo becomes 0, and Load applies it only for VOD items.
        bundle.putLong("seekTo", item.getExtras().getLong("seekTo", 0L));
        messageHandler.obtainMessage(PlayerCommand.Load.ordinal(), bundle).sendToTarget();
        return true;
    }
}
