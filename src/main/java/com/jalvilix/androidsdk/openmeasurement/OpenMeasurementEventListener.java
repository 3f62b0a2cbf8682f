/*
 * Translates player, ad and playback callbacks into OmEvent values for an OpenMeasurementTracker,
 * and keeps two flags that decide whether an ad ended as completed or skipped. The constructor
 * reads the Open Measurement config from the JalvilixConfig singleton, builds the tracker and
 * queues OM_INITIALIZE first, so activation comes before any other event. Once releasePending is
 * set, each callback returns false and sends nothing; otherwise it forwards to the superclass
 * after sending. An ad counts as complete only if its 75% event was seen before it ended or before
 * content, a slate, video end or the next ad started; in the other cases that transition sends
 * OM_AD_SKIP.
 */
package com.jalvilix.androidsdk.openmeasurement;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.adobe.PlayerEventListener;

public class OpenMeasurementEventListener extends PlayerEventListener {

    private OpenMeasurementConfig config;
    private OpenMeasurementTracker tracker;
    /**
     * True from STREAMINFO_AD_STARTED until the ad completes or a content, slate or end event
     * arrives; it decides whether a skip or a clickthrough is reported.
     */
    private boolean adActive = false;
    /**
     * Set at the 75% event, and cleared when a new ad starts or an ad is completed.
     */
    private boolean adPastThreeQuarters = false; // Used to track AD_COMPLETE


    public OpenMeasurementEventListener(Context context) {
        config = JalvilixConfig.getInstance().openMeasurementConfig;
        tracker = new OpenMeasurementTracker(this, context, config);
        // The tracker queues this and every later event until its service script has loaded, so
        // they are handled in the order they were sent.
        tracker.sendEvent(OmEvent.OM_INITIALIZE);
    }


    @Override
    public void release() {
        super.release();
        // The superclass is released first, then the tracker posts the closing of any open ad
        // session to the main thread.
        tracker.releaseSession();
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent event, String parameter, Bundle data) {
        if (releasePending) {
            return false;
        }

        switch (event) {
            case VIDEO_LOAD_FAILURE:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_ERROR, data);
                break;

        }
        return super.onPlayerEvent(event, parameter, data);
    }

    @Override
    public boolean onAdEvent(AdEvent2 event, Bundle data) {
        if (releasePending) {
            return false;
        }
        switch (event) {
            case EVENT_AD_25_PERCENT:
                tracker.sendEventWithData(OmEvent.OM_AD_25_PERCENT, data);
                break;
            case EVENT_AD_50_PERCENT:
                tracker.sendEventWithData(OmEvent.OM_AD_50_PERCENT, data);
                break;
            case EVENT_AD_75_PERCENT:
                // The flag is set before sending, so a later tryCompleteAd call can see that this
                // ad reached three quarters.
                adPastThreeQuarters = true;
                tracker.sendEventWithData(OmEvent.OM_AD_75_PERCENT, data);
                break;
            case EVENT_AD_COMPLETE:
                // If the 75% event was never seen, this sends nothing; the ad stays active, and
                // the next content, slate, end or ad event reports it as skipped.
                tryCompleteAd();
                break;
            case EVENT_VAST_CLICKED:
                // The tracker maps this fixed reason string to an invitation-accepted interaction.
                Bundle bundle = new Bundle();
                bundle.putString("reason", "acceptinvitation");
                tracker.sendEventWithData(OmEvent.OM_AD_USER_INTERACTION, bundle);
                break;
        }
        return super.onAdEvent(event, data);
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent event, Bundle data) {
        if (releasePending) {
            return false;
        }
        switch (event) {
            case VIDEO_PLAYBACK_ERROR:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_ERROR, data);
                break;
            case VIDEO_MUTED:
                tracker.sendEvent(OmEvent.OM_PLAYER_MUTE);
                break;
            case VIDEO_UNMUTED:
                tracker.sendEvent(OmEvent.OM_PLAYER_UNMUTE);
                break;
            case VIDEO_VOLUME_CHANGED:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_VOLUME_CHANGED, data);
                break;
            case VIDEO_PAUSED:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_PAUSED, data);
                break;
            case VIDEO_RESUMED:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_RESUMED, data);
                break;
            case VIDEO_BUFFERING_STARTED:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_BUFFER_START, data);
                break;
            case VIDEO_BUFFERING_COMPLETED:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_BUFFER_END, data);
                break;
            case VIDEO_ENDED:
            case STREAMINFO_SLATE_STARTED:
            // Example: an ad reaches 75%, then content starts; tryCompleteAd sends OM_AD_COMPLETE
            // and clears adActive, so no skip follows. If the ad only reached 50%, tryCompleteAd
            // returns false while adActive is still true, so OM_AD_SKIP is sent.
            case STREAMINFO_CONTENT_STARTED:
                // If this content follows an ad, we might need to take action (maybe an ad completed, or maybe something skipped an ad)
                boolean adCompleted = tryCompleteAd();
                // Check if event was not justified by AD_COMPLETE
                if(adActive && !adCompleted) {
                    tracker.sendEventWithData(OmEvent.OM_AD_SKIP, data);
                }
                // Cleared in every case, so a second content event does not report a skip again.
                adActive = false;
                break;

            case STREAMINFO_AD_STARTED:
                // If this ad follows another, we might need to take action (maybe an ad completed, or maybe something skipped an ad)
                if (!tryCompleteAd() && adActive) {
                    tracker.sendEventWithData(OmEvent.OM_AD_SKIP, data);
                }
                tracker.sendEventWithData(OmEvent.OM_AD_START, data);
                adActive = true;
                adPastThreeQuarters = false;
                break;
            case VIDEOVIEW_FULLSCREEN_ON_REQUESTED:
            case VIDEOVIEW_FULLSCREEN_OFF_REQUESTED:
            case VIDEOVIEW_SWIPED:
            case VIDEOVIEW_SIZE_CHANGED:
                tracker.sendEventWithData(OmEvent.OM_PLAYER_VIEW_UPDATED, data);
                break;
            case VIDEOVIEW_TABBED:
                // A tap is only reported as a clickthrough while an ad is active; outside ads it
                // is ignored.
                if(adActive) {
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "clickthrough");
                    tracker.sendEventWithData(OmEvent.OM_AD_USER_INTERACTION, bundle);
                }
                break;
        }
        return super.onPlaybackEvent(event, data);
    }

    @Override
    public void onPlayerViewChanged(PlayerLayout view) {
        super.onPlayerViewChanged(view);

        if(releasePending) {
            return;
        }
        // Passes the inherited playerView field, not the view argument, and only when no release
        // is pending.
        tracker.setPlayerView(playerView);
    }

    /**
     * Attempt to complete an ad. Only go through (return true) if an ad is reported to be in progress (adActive == true).
     *
     * Invoked on EVENT_AD_COMPLETE and when a new ad, content, slate or VIDEO_ENDED is received.
     *
     * Success criteria:
     *  - An ad was active
     *  - The ad reached its 75% event
     */
    private boolean tryCompleteAd() {
        // Checking releasePending keeps an ad from being completed once release has begun, even
        // when called from the ad complete or transition paths.
        if (!releasePending && adActive && adPastThreeQuarters) {
            tracker.sendEvent(OmEvent.OM_AD_COMPLETE);
            adActive = false;
            adPastThreeQuarters = false;
            return true;
        }
        return false;
    }


}
