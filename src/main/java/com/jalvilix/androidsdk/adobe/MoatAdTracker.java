/*
 * Forwards ad playback to a Moat ReactiveVideoTracker. Player, ad and playback callbacks work out
 * the ad position and duration and post messages to a Handler on the main looper, using an
 * AdEventType ordinal as Message.what. The handler creates the tracker, starts tracking with the
 * macro-built ad ids and the current surface view, and dispatches quartile, pause, play, complete,
 * stop and volume events. An ad start posts initialize, start tracking and video start in that
 * order; messages to one looper are handled in the order they were posted, so the tracker exists
 * before tracking begins. Playhead events keep adPositionMs current for the messages built
 * afterward.
 */
package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.Logger;
import com.moat.analytics.mobile.nbz.MoatAdEvent;
import com.moat.analytics.mobile.nbz.MoatAdEventType;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.moat.analytics.mobile.nbz.ReactiveVideoTracker;
import com.moat.analytics.mobile.nbz.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

/**
 * State is shared between the callbacks that post messages and the handler that reads params,
 * partnerCode and surfaceView when each message runs.
 */
public class MoatAdTracker extends PlayerEventListener
{
    // Message types handled on the main looper; the ordinal is used as Message.what
    private enum AdEventType
    {
        InitializeTracker,
        StartAdTracking,
        AdVideoFirstQuartile,
        AdVideoMidpoint,
        AdVideoThirdQuartile,
        AdVideoComplete,
        AdPaused,
        AdPlaying,
        AdVideoStart,
        AdStopped,
        StopAdTracking,
        MuteVolume,
        UnmuteVolume,
        SetVolume;

        /**
         * Message codes are ordinals on both the posting and the handling side, so reordering the
         * constants changes the codes without breaking the match.
         */
        public boolean matches(int value)
        {
            return (ordinal() == value);
        }
    }

    /**
     * load rebuilds the ad id map from the configured adIds; when none are configured, the
     * previous map is kept, or an empty one is created on first use.
     */
    private class TrackingParams
    {
        private HashMap<String, String>  metadata;
        public void load()
        {
            if (JalvilixConfig.getInstance().moatConfig.adIds != null)
                metadata = dataCache.buildMacroMap(JalvilixConfig.getInstance().moatConfig.adIds);
            if (metadata == null) metadata = new HashMap<>();
        }
    }

    private TrackingParams params = new TrackingParams();

    private Handler handler;
    private String partnerCode;
    private ReactiveVideoTracker moatTracker;
    /**
     * adActive marks the span from an ad start to content start; adStartRecorded makes sure the
     * start time is taken from only the first playhead of each ad.
     */
    private boolean adActive = false, adStartRecorded = false;
    private long adStartTimeMillis = 0, adPositionMs = 0;
    private int adDurationMs = 0;
    /**
     * Set by onPlayerViewChanged and read when tracking starts, so it is null if no view change
     * arrived before the ad.
     */
    private JalvilixSurfaceView surfaceView;
    private final MacroManager dataCache;

    /**
     * partnerCode is read once here and used by every tracker the handler creates later.
     */
    public MoatAdTracker()
    {
        partnerCode      = JalvilixConfig.getInstance().moatConfig.getStringByKey(JalvilixConfig.PartnerParam.partnerCode.toString());
        dataCache        = MacroManager.getInstance();
        createHandler();
    }

    // A position of -1 dispatches the event without a playhead position
    private void dispatchAdEvent(int adPositionMS, MoatAdEventType adEventType)
    {
        Logger.logDebug("MoatManager", "Tracking MoatAdEvent: " + adEventType.toString() + " at " + adPositionMS + "ms");
        // The complete path passes -1 when the position is not close enough to the ad duration to
        // be trusted.
        MoatAdEvent event = (adPositionMS == -1) ? new MoatAdEvent(adEventType) :
                new MoatAdEvent(adEventType, adPositionMS);

        // Events that arrive before a tracker has been created are logged and then dropped.
        if (moatTracker != null)
            moatTracker.dispatchEvent(event);
    }

    /**
     * adDurationMs is kept; the next ad start overwrites it.
     */
    private void resetAdState()
    {
        adActive            =
        adStartRecorded     = false;
        adStartTimeMillis   =
        adPositionMs        = 0;
    }

    private void createHandler()
    {
        // Bound to the main looper, so every tracker call runs on the UI thread whatever thread
        // posted the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                int msg = inputMessage.what;
                Object object = inputMessage.obj;
                Bundle bundle = null;
                // Messages posted without an obj get a null bundle; only the codes whose senders
                // attach a Bundle read from it.
                if (object != null)
                    bundle = (Bundle) object;
                if (AdEventType.InitializeTracker.matches(msg))
                {
                    MoatFactory moatFactory = MoatFactory.create();
                    // A new tracker is created on every ad start and replaces the previous one.
                    moatTracker = (ReactiveVideoTracker) moatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(partnerCode));
                }
                else if (AdEventType.StartAdTracking.matches(msg))
                {
                    int adDurationInMS = bundle.getInt("adDurationInMS");
                    if (moatTracker != null)
                        moatTracker.trackVideoAd(params.metadata, adDurationInMS, surfaceView);
                }
                else if (AdEventType.StopAdTracking.matches(msg))
                {
                    if (moatTracker != null)
                    moatTracker.stopTracking();
                }
                else if (AdEventType.AdVideoFirstQuartile.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_FIRST_QUARTILE);
                }
                else if (AdEventType.AdVideoMidpoint.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_MID_POINT);
                }
                else if (AdEventType.AdVideoThirdQuartile.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_THIRD_QUARTILE);
                }
                else if (AdEventType.AdVideoComplete.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_COMPLETE);
                }
                else if (AdEventType.AdPaused.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_PAUSED);
                }
                else if (AdEventType.AdPlaying.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_PLAYING);
                }
                else if (AdEventType.AdVideoStart.matches(msg))
                {
                    // The start event is always reported at position 0, the first position of the
                    // ad.
                    dispatchAdEvent(0, MoatAdEventType.AD_EVT_START);
                }
                else if (AdEventType.AdStopped.matches(msg))
                {
                    dispatchAdEvent(bundle.getInt("adPositionMS"), MoatAdEventType.AD_EVT_STOPPED);
                }
                else if (AdEventType.MuteVolume.matches(msg))
                {
                    if (moatTracker != null)
                        moatTracker.setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
                }
                else if (AdEventType.UnmuteVolume.matches(msg))
                {
                    if (moatTracker != null)
                        moatTracker.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
                }
                else if (AdEventType.SetVolume.matches(msg))
                {
                      // The float volume from the playback bundle is widened to the double
                      // setPlayerVolume takes.
                      if ((moatTracker != null))
                          moatTracker.setPlayerVolume((double) bundle.getFloat("volume"));
                }
            }
        };
    }


    @Override
    public boolean onPlayerEvent(PlayerEvent playerEvent, String s, Bundle bundle)
    {
    	// A new video clears ad timing so a stale start time cannot shift the next ad's positions.
    	if (playerEvent == PlayerEvent.VIDEO_LOAD_SUCCESS)
            resetAdState();

        return false;
    }

    @Override
    public boolean onAdEvent(AdEvent2 adEvent, Bundle bundle)
    {
        Message message = null;
        // The position is read when the callback runs, so it reflects the latest playhead handled
        // before the quartile event.
        if(adEvent == AdEvent2.EVENT_AD_25_PERCENT)
        {
            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adPositionMS", (int) adPositionMs);
            message = handler.obtainMessage(AdEventType.AdVideoFirstQuartile.ordinal(), msgBundle);
        }
        else if(adEvent == AdEvent2.EVENT_AD_50_PERCENT)
        {
            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adPositionMS", (int) adPositionMs);
            message = handler.obtainMessage(AdEventType.AdVideoMidpoint.ordinal(), msgBundle);
        }
        else if(adEvent == AdEvent2.EVENT_AD_75_PERCENT)
        {
            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adPositionMS", (int) adPositionMs);
            message = handler.obtainMessage(AdEventType.AdVideoThirdQuartile.ordinal(), msgBundle);
        }
        else if (adEvent == AdEvent2.EVENT_AD_COMPLETE)
        {
            Bundle msgBundle = new Bundle();
            int currentPosition;
            // Only report the position when it is within 200ms of the ad duration
            if (Math.abs(adPositionMs - adDurationMs) <= 200) // OK to ignore difference
                currentPosition = (int)adPositionMs;
            else
                currentPosition = -1;
            msgBundle.putInt("adPositionMS", currentPosition);
            Logger.logDebug("MoatManager", "AdVideoComplete is reached, currentAdPosition is " + adPositionMs);
            // Posted before the stop message so the complete event is dispatched while tracking is
            // still running.
            handler.obtainMessage(AdEventType.AdVideoComplete.ordinal(), msgBundle).sendToTarget();
            message = handler.obtainMessage(AdEventType.StopAdTracking.ordinal());
        }

        if(message != null)
            message.sendToTarget();

        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent videoEvent, Bundle bundle)
    {
        if(videoEvent == PlaybackEvent.STREAMINFO_AD_STARTED)
        {
            // Duration is given in seconds, so a value of 30 becomes 30000 ms.
            adPositionMs = 0;

            // Duration comes in seconds, so convert to MS
            adDurationMs = (int) (bundle.getDouble("duration") * 1000); //ms
            adStartRecorded = false;

            // Initialize, start tracking and video start are posted in that order; reversing them
            // would let start tracking run against a tracker that is not yet created or is the
            // previous one.
            handler.obtainMessage(AdEventType.InitializeTracker.ordinal()).sendToTarget();
            // Runs on the calling thread before the start-tracking message is handled, so the
            // handler reads the fresh ad ids.
            params.load();
            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adDurationInMS", adDurationMs);
            handler.obtainMessage(AdEventType.StartAdTracking.ordinal(), msgBundle).sendToTarget();
            handler.obtainMessage(AdEventType.AdVideoStart.ordinal()).sendToTarget();

            // Makes the next playhead event record this ad's start time.
            adActive = true;
        }
        else if(videoEvent == PlaybackEvent.STREAMINFO_CONTENT_STARTED)
            adActive = false;
        else if(videoEvent == PlaybackEvent.VIDEO_PLAYHEAD)
        {
            long ts = 0;
            // Use ots when present, ts otherwise
            if (!bundle.containsKey("ots"))
                ts = bundle.getLong("ts");
            else
                ts = bundle.getLong("ots");

            // With the first ad playhead at 120000 ms, the start time becomes 120000 and a later
            // playhead at 125000 gives a position of 5000.
            if (adActive && !adStartRecorded)
            {
                // Remember where the ad started so the ad position runs from 0 to the ad duration
                adStartTimeMillis = ts;
                adStartRecorded = true;
            }

            // Recomputed on every playhead, outside ads too, relative to the last recorded ad
            // start.
            adPositionMs = ts - adStartTimeMillis;
        }
        else if (videoEvent == PlaybackEvent.VIDEO_PAUSED)
        {
            // Pauses and resumes during content are not reported.
            if (!adActive)
                return false;

            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(AdEventType.AdPaused.ordinal(), msgBundle).sendToTarget();
        }
        else if (videoEvent == PlaybackEvent.VIDEO_RESUMED)
        {
            if (!adActive)
                return false;

            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adPositionMS", (int) adPositionMs);
            handler.obtainMessage(AdEventType.AdPlaying.ordinal(), msgBundle).sendToTarget();
        }
        else if (videoEvent == PlaybackEvent.VIDEO_ENDED)
        {
            if (!adActive)
                return false;

            Bundle msgBundle = new Bundle();
            msgBundle.putInt("adPositionMS", (int) adPositionMs);
            // Within 200ms of the ad duration counts as complete, otherwise the ad was stopped
            if (Math.abs(adPositionMs - adDurationMs) <= 200) // OK to ignore difference
                handler.obtainMessage(AdEventType.AdVideoComplete.ordinal(), msgBundle).sendToTarget();
            else
                handler.obtainMessage(AdEventType.AdStopped.ordinal(), msgBundle).sendToTarget();
            // Tracking stops after the ad ends whichever of the two events was posted.
            handler.obtainMessage(AdEventType.StopAdTracking.ordinal()).sendToTarget();
        }
        else if (videoEvent == PlaybackEvent.VIDEO_MUTED)
        {
            // Mute and unmute are posted without checking adActive; the handler ignores them when
            // there is no tracker.
            handler.obtainMessage(AdEventType.MuteVolume.ordinal()).sendToTarget();
        }
        else if (videoEvent == PlaybackEvent.VIDEO_UNMUTED)
        {
            handler.obtainMessage(AdEventType.UnmuteVolume.ordinal()).sendToTarget();
        }
        else if (videoEvent == PlaybackEvent.VIDEO_VOLUME_CHANGED)
        {
            // Without a volume value in the bundle, no volume message is posted.
            if (bundle.containsKey("volume"))
            {
                Bundle msgBundle = new Bundle();
                msgBundle.putFloat("volume", bundle.getFloat("volume"));
                handler.obtainMessage(AdEventType.SetVolume.ordinal(), msgBundle).sendToTarget();
            }
        }
        return false;
    }

    @Override
    public void onPlayerViewChanged(PlayerLayout playerView)
    {
        // Keeps the ad controller's surface view for the next start-tracking message.
        surfaceView = playerView.adController.getSurfaceView();
    }
}
