/*
 * Tracks one VAST ad at a time and turns its progress into ping requests for the ad's tracking
 * URLs, plus 25, 50 and 75 percent and complete plugin events. handleEvent receives new ads as
 * JSON, pod ends, clicks and icon events. onPlayerEvent maps player state changes to pings and
 * moves trackingState from NEW through the quartiles using playhead times. When an ad ends early,
 * fireQuartileEvents sends every step not yet sent in one burst. Both handlers run under one
 * ReentrantLock, and setVastModel must be called for each ad so that quartile times are recomputed
 * from the next playhead.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.PlayerEventListener;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles dispatching of Vast events, managing Vast ad playback.
 */
public class VastTracker extends PlayerComponent implements PlayerEvents.CommandListener, PlayerEventListener {

	private final String TAG = VastTracker.class.getSimpleName();
    /**
     * Guards vastModel and the tracking fields that handleEvent and onPlayerEvent share.
     */
    private ReentrantLock lock = null;
    private VastAd vastModel;
    /**
     * -1 means quartile times are not yet computed for the current ad; the first playhead after
     * start sets it.
     */
    private long startTime = -1;
    /**
     * Starts at COMPLETE, so no playhead tracking happens until setVastModel sets NEW.
     */
    private TrackingState trackingState = TrackingState.COMPLETE;
    /**
     * Media times at which the first quartile, the midpoint and the third quartile fire.
     */
    private long[] quartileTimes = new long[3];
    /**
     * Latest playhead time, kept for the quartile checks and the log output.
     */
    private long mediaTime;

    protected VastTracker() {
        lock = new ReentrantLock();
    }
        /**
         * Ping a Vast tracking url.
         *
         * @param eventType
         *        The tracking URL to ping
         */
    private void sendPing(String eventType) {
        if(vastModel == null || eventType == null){
            return;
        }
        // checking wether vast type is supported
        String vastEvent = eventType.toLowerCase(Locale.US);
        ArrayList<String> trackUrl = null;
        if(vastModel.getTrackingUrlsByLowerType() != null){
            trackUrl = vastModel.getTrackingUrlsByLowerType().get(vastEvent);
        }
        if (trackUrl != null) {
            // One ping request is published per URL, each tagged with the lowercase event name as
            // its reason.
            for(String tracker: trackUrl){
                final Bundle data = new Bundle();
                data.putString("reason", vastEvent);
                data.putString("url", tracker);

                Logger.logDebug(TAG, "Ping for " + vastEvent);

               SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_PING_REQUEST, data);
            }
        } else {
            Logger.logInfo(TAG, "Cannot ping " + vastEvent + "Event tracker not found.");
        }
    }

    /**
     * Ping a List of Vast tracking urls.
     *
     * @param urls
     *        List of URLs
     * @param eventType
     *        The reason passed along with each ping
     */
    private void sendPings(List<String> urls, String eventType) {
        // Unlike sendPing, the reason is passed unchanged, and the list must be non-null.
        for(String url: urls){
            final Bundle data = new Bundle();
            data.putString("reason", eventType);
            data.putString("url", url);

            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_PING_REQUEST, data);
        }

    }

    /**
     * Fire all non-fired quartile events, in basic order, regardless of mediaTime information if any.
     */
    private void fireQuartileEvents() {
        // Needs vastModel to be set, since its duration is read for this log line.
        Logger.logDebug(TAG, "Hurry Vast mediaTS:" + (mediaTime -startTime) + " dur" + vastModel.getDurationMillis() + " state" + trackingState);
		// Vast Creatives
		if (trackingState == TrackingState.NEW) {
			sendPing("creativeView");
			sendPing("impression");
			sendPing("start");
			trackingState = TrackingState.STARTED;
			Logger.logDebug(TAG, "Vast push started.");
		}
		
		if (trackingState == TrackingState.STARTED) {
			sendPing("firstQuartile");
			trackingState = TrackingState.FIRST_QUARTILE;
			Logger.logDebug(TAG, "Vast push firstQuartile.");
	        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_25_PERCENT, null);
		}
		
		if (trackingState == TrackingState.FIRST_QUARTILE) {
			sendPing("midpoint");
			trackingState = TrackingState.MIDPOINT;
			Logger.logDebug(TAG, "Vast push midpoint.");
	        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_50_PERCENT, null);
		}
		
		if (trackingState == TrackingState.MIDPOINT) {
			sendPing("thirdQuartile");
			trackingState = TrackingState.COMPLETE; // complete right after the 3rd quartile
			Logger.logDebug(TAG, "Vast push thirdQuartile.");
	        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_75_PERCENT, null);
		}
		
		// complete is sent on every call whatever the starting state, and the state always ends at
		// COMPLETE.
		sendPing("complete");
		Logger.logDebug(TAG, "Vast push complete.");
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_COMPLETE, null);
		trackingState = TrackingState.COMPLETE;
    }

    @Override
    public boolean handleEvent(final PlayerEvents.AdEvent2 command, final Bundle cmdData) {
        if (isClosed()) {
            return false;
        }
        // Early returns inside the try still release the lock through finally.
        lock.lock();
        try {
            if (command == PlayerEvents.AdEvent2.EVENT_INCOMING_VAST_AD) {
                // A new ad that arrives while another is tracked first sends the remaining events
                // of the old one.
                if (vastModel != null) {
                    fireQuartileEvents();
                }

                // try parse vast obj from incoming json
                String vastJson = cmdData.getString("vast");
                try {
                    JSONObject vastObj = new JSONObject(vastJson);
                    setVastModel(new VastAd(vastObj));
                } catch (JSONException jsonEx) {
    				Logger.logError(TAG, "Unable to parse vast json: " + jsonEx.getLocalizedMessage() + "\t\t" + vastJson);
                }
            } else if (command == PlayerEvents.AdEvent2.EVENT_AD_POD_END) {
                if (vastModel != null) {
                    // fire all events starting from the next one after last fired
                    if(trackingState == TrackingState.THIRD_QUARTILE){
                        // already fired after the 3rd quartile. just complete event.
                        sendPing("complete");
                        trackingState = TrackingState.COMPLETE;
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_COMPLETE, null);
                    }else {
                        fireQuartileEvents();
                    }

                    // Clearing the model makes later playheads and end events do nothing for this
                    // ad.
                    vastModel = null;
                }
                // The incoming pod-end bundle is forwarded as a ping request whether or not an ad
                // was tracked.
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_PING_REQUEST, cmdData);
            } else if(command == PlayerEvents.AdEvent2.EVENT_VAST_CLICKED){
            	sendPing("ClickTracking");
            } else if (command == PlayerEvents.AdEvent2.EVENT_VAST_ICON_CLICKED) {
                if(vastModel == null){
                    Logger.logError(TAG, "VAST object is null when pinging icon click trackers.");
                    return false;
                }
                // Icon trackers come from their own lists and are sent with fixed reasons instead
                // of going through the tracking map.
                List<String> trackers = vastModel.getClickTrackings();
                sendPings(trackers, "IconClickTracking");
            } else if (command == PlayerEvents.AdEvent2.EVENT_VAST_ICON_DISPLAYED) {
                if(vastModel == null){
                    Logger.logError(TAG, "VAST object is null when pinging icon click trackers.");
                    return false;
                }
                List<String> trackers = vastModel.getViewTrackings();
                sendPings(trackers, "IconViewTracking");
            }

        } finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public boolean onPlayerEvent(final PlaybackEvent event, final Bundle cmdData) {
        if (isClosed()) {
            return false;
        }
        lock.lock();
        try {
            // Only pause, resume, mute, unmute and skip set a signal, which is pinged after the
            // branch chain.
            String signal = null;
            // The event from the player to be forwarded to the ad server
            if (event == PlaybackEvent.VIDEO_PAUSED) {
                signal = "pause";
            } else if (event == PlaybackEvent.VIDEO_RESUMED) {
                signal = "resume";
            } else if (event == PlaybackEvent.VIDEO_MUTED) {
                signal = "mute";
            } else if (event == PlaybackEvent.VIDEO_UNMUTED) {
                signal = "unmute";
            } else if (event == PlaybackEvent.STREAMINFO_AD_SKIPPED){
                if(vastModel != null){
    		    	// SKIPPED makes the next end event, or pod end, send only complete.
    		    	trackingState = TrackingState.SKIPPED;
                    signal = "skip";
                }
            } else if (event == PlaybackEvent.STREAMINFO_AD_STARTED && vastModel != null && trackingState == TrackingState.NEW) {
                // most creatives can push multiple URLs per event
                sendPing("creativeView");
                sendPing("impression");
                sendPing("start");
                trackingState = TrackingState.STARTED;
            } else if (event == PlaybackEvent.STREAMINFO_AD_STARTED || event == PlaybackEvent.VIDEO_ENDED || event == PlaybackEvent.STREAMINFO_CONTENT_STARTED || event == PlaybackEvent.STREAMINFO_SLATE_STARTED) {
                if (vastModel != null) {
                    if(trackingState == TrackingState.THIRD_QUARTILE || trackingState == TrackingState.SKIPPED){
                        // already fired after the 3rd quartile. just complete event.
                        sendPing("complete");
                        trackingState = TrackingState.COMPLETE;
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_COMPLETE, null);
                    }else {
                        fireQuartileEvents();
                    }

                    // once ended, re-init vastModels
                    vastModel = null;
                }
            } else if (event == PlaybackEvent.VIDEO_PLAYHEAD) {
                String tsKey = "ts";
                // original timestamp is preferred when present
                if (cmdData.containsKey("ots")) {
                    tsKey = "ots";
                }
                mediaTime = cmdData.getLong(tsKey);
                PlayerEvents.AdEvent2 progressCommand;
                if (trackingState == TrackingState.STARTED && vastModel != null) {
                    // handle quadurtile events for live and VOD
                    if (startTime == -1) {
                        // set quartile events times
                        startTime = mediaTime;
                        // The duration is divided with integer division. For 20000 ms starting at
                        // 100000, durOffset is 5000 and the quartiles fall at 105000, 110000 and
                        // 115000; a duration of 10003 ms would give 2500.
                        int durOffset = vastModel.getDurationMillis()/4;
                        for (int i = 0; i < 3; i++) {
                            quartileTimes[i] = startTime + (i+1) * durOffset;
                        }
                        Logger.logDebug("VAST_TS", "SET TS \t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | "
                                + quartileTimes[2] +  "\t" + vastModel.getDurationMillis());
                        // The first playhead after start only sets the times and fires nothing.
                        return false;
                    } else {
                        // Comparisons are strict, and the else-if chain advances at most one
                        // quartile per playhead, so a jump past several quartiles catches up over
                        // the following playheads.
                        if (mediaTime > quartileTimes[0]) {
                            trackingState = TrackingState.FIRST_QUARTILE;
                            sendPing("firstQuartile");

                            Logger.logDebug("VAST_TS", "1/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | "
                                    + quartileTimes[2] +  "\t" + vastModel.getDurationMillis());
                            progressCommand = PlayerEvents.AdEvent2.EVENT_AD_25_PERCENT;
                        } else {
                            return false;
                        }
                    }
                }
                else if (mediaTime > quartileTimes[1] && vastModel != null && trackingState == TrackingState.FIRST_QUARTILE) {
                    trackingState = TrackingState.MIDPOINT;
                    sendPing("midpoint");
                    Logger.logDebug("VAST_TS", "2/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | "
                            + quartileTimes[2] +  "\t" + vastModel.getDurationMillis());
                    progressCommand = PlayerEvents.AdEvent2.EVENT_AD_50_PERCENT;
                } else if (mediaTime > quartileTimes[2] && vastModel != null && trackingState == TrackingState.MIDPOINT) {
                    trackingState = TrackingState.THIRD_QUARTILE;
                    sendPing("thirdQuartile");
                    Logger.logDebug("VAST_TS", "3/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | "
                            + quartileTimes[2] + "\t"+ vastModel.getDurationMillis());
                    progressCommand = PlayerEvents.AdEvent2.EVENT_AD_75_PERCENT;
                } else {
                    return false;
                }
                // Reached only when a quartile fired on this playhead.
                SdkInfo.publishPluginEvent(progressCommand, null);
            } else {
                return false;
            }
            if (signal != null) {
                sendPing(signal);
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public void close() {
        // Clears the tracked ad and the state before handing over to PlayerComponent.close.
        reset();
        super.close();
    }

    @Override
    public void reset() {
        lock.lock();
        try {
            vastModel = null;
        } finally {
            lock.unlock();
        }
        // With the state at COMPLETE, the playhead branches stay idle until the next setVastModel.
        trackingState = TrackingState.COMPLETE;
    }

    /**
     * Set the VAST ad to track and restart quartile tracking.
     *
     */
    protected boolean setVastModel(final VastAd vastModel) {
        if (isClosed()) {
            Logger.logError(TAG,VastTracker.class + " is called after being closed.");
            return false;
        }
        // sync on lock
        lock.lock();
        try {
            this.vastModel = vastModel;
        } finally {
            lock.unlock();
        }
        // Resetting startTime makes the first playhead after start recompute the quartile times.
        // NEW lets the next ad start send creativeView, impression and start.
        startTime = -1; // recompute quad times
        trackingState = TrackingState.NEW;
        return true;
    }

    protected String getVastMediaUrl() {
        // Reads vastModel directly, so an ad must be set.
        return vastModel.getClickThrough();
    }

    protected String getClickThroughUrl() {
        if (isClosed()) {
            Logger.logError(TAG,VastTracker.class + " is called after being closed.");
            return null;
        }
        String url = null;
        // sync on lock
        lock.lock();
        try {
            // Looks up the lowercase "clickthrough" entry and returns its first URL. It returns
            // null when closed, with no ad, or when the entry is missing or empty.
            String vastEventKey = "ClickThrough".toLowerCase(Locale.US);
            if (vastModel == null) {
                return null;
            }
            ArrayList<String> clickThroughObjects = vastModel.getTrackingUrlsByLowerType().get(vastEventKey);
            if (clickThroughObjects == null) {
                return null;
            }
            if (clickThroughObjects.size() <= 0) {
                return null;
            }
            url = clickThroughObjects.get(0);
        } finally {
            lock.unlock();
        }
        return url;
    }

    /**
     * States move forward in declared order from NEW to THIRD_QUARTILE. SKIPPED is set on skip,
     * and COMPLETE once complete has been sent or when nothing is tracked.
     */
    private enum TrackingState {
        NEW, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, SKIPPED, COMPLETE
    }
}
