/*
 * Buffers timed events from the loader and releases them as playhead updates arrive. handleEvent
 * turns timed metadata and broadcast-ad markers into PlayerEvents on metadataQueue, and turns 608
 * and TTML captions into PlayerEvents on captionQueue. onPlayerEvent passes each VIDEO_PLAYHEAD
 * time to dispatchMetadata and then to dispatchCaptions, which publish whatever has come due
 * through SdkInfo. Each queue is locked by synchronizing on the list itself, because adding and
 * dispatching happen in separate calls. reset, and close through it, empty both queues and clear
 * ccInitialized; once closed, both handlers only log and return false.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlayerEventListener;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.PlayerEvent;

import java.util.ArrayList;

/**
 * Handles dispatching of Caption and Metadata events.
 */
public class CaptionManager extends PlayerComponent implements PlayerEvents.CommandListener, PlayerEventListener {
    private final static String TAG = "k0";

    /**
     * Kept in arrival order and drained only from its head, so dispatch relies on events arriving
     * in timestamp order. The list also serves as its own lock.
     */
    private final ArrayList<PlayerEvent> metadataQueue;
    /**
     * Holds both 608 and TTML events. Due 608 events are removed as they are printed, while TTML
     * cues stay queued and are re-read on every playhead. The list is also its own lock.
     */
    private final ArrayList<PlayerEvent> captionQueue;

    /**
     * Becomes true with the first 608 event and goes back to false on reset. While it is true and
     * delay is off, TTML events are no longer queued.
     */
    private boolean ccInitialized = false;
    /**
     * Last TTML text that was published, so an unchanged set of cues is not printed again on each
     * playhead.
     */
    private String lastCaptionText = null;

    protected CaptionManager() {
        metadataQueue = new ArrayList<PlayerEvent>();
        captionQueue = new ArrayList<PlayerEvent>();
    }

    /**
     * Dispatch queued metadata events whose timestamp has been reached.
     *
     * @param curMediaTime
     *        The current MediaTime
     */
    private void dispatchMetadata(final long curMediaTime) {
        // Takes at most one event per pass. The head is removed only if its timestamp is at or
        // before curMediaTime, and publishing happens after the lock is released. Example: with
        // heads at 1000 and 3000 and curMediaTime 2000, the first is published and the loop stops
        // at the second.
        boolean dispatch = true;
        while (dispatch) {
            PlayerEvent playerEvent;
            // Lock queue
            synchronized (metadataQueue) {
                if (metadataQueue.size() > 0) {
                    playerEvent = metadataQueue.get(0);
                } else {
                    playerEvent = null;
                }

                // If playerEvent is not null and is ready to be dispatched, remove it from the queue
                if (playerEvent != null && curMediaTime >= playerEvent.getTimestamp()) {
                    playerEvent = metadataQueue.remove(0);
                } else {
                    playerEvent = null;
                }
            }
            // Unlock queue

            if (playerEvent != null) {
                PlayerEvent.EventType eventType = playerEvent.getType();

                if (eventType == PlayerEvent.EventType.EVENT_METADATA) {
                    // Plain timed metadata is republished unchanged as a new-metadata plugin
                    // event.
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_METADATA, playerEvent.getData());
                } else if (eventType == PlayerEvent.EventType.EVENT_AD) {
                    // A broadcast ad is reported as a one-ad pod whose duration equals the ad's
                    // "podDur", with ad-pod-started sent before ad-started.
                    Bundle adPodData = new Bundle();
                    adPodData.putInt("podDur", playerEvent.getInt("podDur"));
                    adPodData.putInt("numOfAds", 1);
                    adPodData.putBoolean("isInStream", true);
                    SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, adPodData);

                    Bundle adData = new Bundle();
                    adData.putInt("seq", 1);
                    // The same podDur value is stored here as a double duration and also as an int
                    // under podDur.
                    adData.putDouble("duration", playerEvent.getInt("podDur"));
                    adData.putInt("podDur", playerEvent.getInt("podDur"));
                    adData.putInt("numAds", 1);
                    adData.putBoolean("isInStream", true);
                    SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, adData);

                } else if (eventType == PlayerEvent.EventType.EVENT_AD_FINISHED) {
                    // A return marker ends the ad break and is reported as content starting, with
                    // an empty bundle.
                    Bundle contentData = new Bundle();
                    SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_CONTENT_STARTED, contentData);
                }
            } else {
                // If playerEvent == null no event in metadataQueue is ready
                dispatch = false;
            }
        }
    }

    /**
     * Dispatch due 608 captions and print the TTML captions that are currently showing.
     */
    private void dispatchCaptions(final long curMediaTime, final boolean isVod, final boolean isAd) {
    	String captionText = "";
        boolean dispatch = true;
        // Index of the next unread entry. It only advances past TTML cues, because printed 608
        // events are removed and the next entry slides into the same slot.
        int captionIndex = 0;

        long offsetTimeMillis = 0L;

        while (dispatch) {
            PlayerEvent playerEvent;
            // Lock queue
            synchronized (captionQueue) {
                if (captionQueue.size() > captionIndex) {
                    playerEvent = captionQueue.get(captionIndex);
                } else {
                    playerEvent = null;
                }

                // With delay enabled, events are released that many milliseconds ahead of the
                // playhead. For delaySeconds 2.5 the offset is 2500, so an event stamped 12500 is
                // due at curMediaTime 10000.
                if (JalvilixConfig.getInstance().sdkConfig.delayEnabled) {
                    offsetTimeMillis = (long)(JalvilixConfig.getInstance().sdkConfig.delaySeconds * 1000.0);
                }

                // Due events stay in the queue here; TTML events are walked by index
                if (playerEvent == null) {
                    // The walk ends at the end of the queue or at the first entry not yet due,
                    // which assumes entries are in timestamp order.
                    dispatch = false;
                } else if ((curMediaTime + offsetTimeMillis) < playerEvent.getTimestamp()) {
                    playerEvent = null;
                    dispatch = false;
                }
            }
            // Unlock queue
            if (playerEvent != null) {
                PlayerEvent.EventType eventType = playerEvent.getType();

                if (eventType == PlayerEvent.EventType.EVENT_608) {
                    Bundle newData = new Bundle();
                    newData.putByteArray("caption", playerEvent.getData().getByteArray("metadata"));
                    newData.putLong("time", playerEvent.getTimestamp());
                    newData.putBoolean("is608", true);
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_CC_PRINT_TO_TEXTBOX, newData);
                    synchronized (captionQueue) {
                        if (captionQueue.size() > captionIndex) {
                            // The size is checked again under a fresh lock, because the queue may
                            // have changed since the read above.
                            captionQueue.remove(captionIndex);
                        }
                    }
                } else if (eventType == PlayerEvent.EventType.EVENT_TTML) {
                    // Outside VOD, or during an ad, TTML cues are not shown: the walk stops here
                    // and leaves this cue and everything after it queued.
                    if (!isVod || isAd) {
                        break;
                    }
					// A due cue counts as showing only while its endTime is after the shifted
					// playhead. Ended cues are skipped but not removed.
					if (playerEvent.getData().getLong("endTime") > curMediaTime + offsetTimeMillis) {
						captionText += playerEvent.getData().getString("text") + "\n";
					}
                    captionIndex++;
                }
            } else {
                // If playerEvent == null no event in captionQueue is ready
                dispatch = false;
            }
        }
		// Active cues are joined with newlines and the trailing one is dropped, e.g. "Hello" and
		// "World" give "Hello\nWorld". When no cue is showing, nothing is published and
		// lastCaptionText is left as it is.
		if (captionText.length() > 0) {
			Bundle newData = new Bundle();
			captionText = captionText.substring(0, captionText.length() - 1);
			// Text equal to the last published text, ignoring case, is not sent again.
			if (lastCaptionText != null && lastCaptionText.equalsIgnoreCase(captionText)) {
				return;
			}
			lastCaptionText = captionText;
			newData.putString("caption", captionText);
			newData.putBoolean("is608", false);
			SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_CC_PRINT_TO_TEXTBOX, newData);
		}
    }

    /**
     * Add a 608 caption event to the queue.
     *
     * @param timedEvent
     *        The event to add
     */
    private void addCc608Event(final PlayerEvent timedEvent) {

        // With delay enabled, 608 data is dropped and captions come only from TTML.
        if (com.jalvilix.androidsdk.integration.JalvilixConfig.getInstance().sdkConfig.delayEnabled) {
            return;
        }

        // The first 608 event after construction or reset empties the queue, dropping any TTML
        // cues queued before it, and publishes a textbox clear.
        if (!ccInitialized) {
            synchronized(captionQueue) {
                clearCaptionQueue();
            }
        }
        ccInitialized = true;

        // Lock queue
        synchronized(captionQueue) {
            try {
                if (captionQueue.size() > 0) {
                    PlayerEvent playerEvent = captionQueue.get(0);
                    // An event stamped earlier than the current head is taken as a new timeline,
                    // and everything queued is discarded before it is added.
                    if (playerEvent.getTimestamp() > timedEvent.getTimestamp()) {
                        // Sanity check, clear existing items if new ones are coming before them
                        clearCaptionQueue();
                    }
                }
            } catch (NullPointerException e) {
                Logger.logDebug(TAG, "addCC608Data: " + "buffer" +  captionQueue.get(0) + " timedEvent" +timedEvent);
            }
            captionQueue.add(timedEvent);
        }
        // Unlock queue
    }

    /**
     * Add a TTML caption event to the queue.
     *
     * @param timedEvent
     *        The event to add
     */
    private void addTtmlEvent(final PlayerEvent timedEvent) {

        // TTML cues are queued while delay is enabled, or while no 608 event has arrived yet.
        // After the first 608 event with delay off, they are dropped.
        if (!JalvilixConfig.getInstance().sdkConfig.delayEnabled && ccInitialized) {
            return;
        }
        // Lock queue
        synchronized(captionQueue) {
            captionQueue.add(timedEvent);
        }
        // Unlock queue
    }

    /**
     * Add an event to the metadata queue.
     *
     * @param timedEvent
     *        The event to add
     */
    private void queueMetadataEvent(final PlayerEvent timedEvent) {
        // Lock queue
        synchronized (metadataQueue) {
            // Only the head is compared, so a new event earlier than the head wipes the queue
            // before being appended.
            if (metadataQueue.size() > 0) {
                PlayerEvent playerEvent = metadataQueue.get(0);
                if (playerEvent.getTimestamp() > timedEvent.getTimestamp()) {
                    // Sanity check, clear existing items if new ones are coming before them
                    clearMetadataQueue();
                }
            }
            metadataQueue.add(timedEvent);
        }
        // Unlock queue
    }

    /**
     * Remove all events in the metadata queue.
     */
    private void clearMetadataQueue() {
        // Lock queue
        synchronized (metadataQueue) {
            metadataQueue.clear();
        }
        // Unlock queue
    }

    /**
     * Remove all events in the closed caption queue, and clear the textbox.
     */
    private void clearCaptionQueue() {
        // Lock queue
        synchronized (captionQueue) {
            // The textbox clear is published after this lock is released, unless the caller
            // already holds the lock, as addCc608Event does.
            captionQueue.clear();
        }
        // Unlock queue
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
    }

    @Override
    public boolean handleEvent(final PlayerEvents.AdEvent2 command, final Bundle cmdData) {
        if (isClosed()) {
            Logger.logError(TAG,CaptionManager.class + " is called after being closed.");
            return false;
        }

        PlayerEvent newPlayerEvent = null;

        if (command == PlayerEvents.AdEvent2.EVENT_NEW_TIMED_METADATA) {
            // Timed metadata is keyed by "timestamp", while broadcast ads below use "ts" and TTML
            // uses "beginTime".
            newPlayerEvent = new PlayerEvent(cmdData.getLong("timestamp"), PlayerEvent.EventType.EVENT_METADATA, cmdData);
        } else if (command == PlayerEvents.AdEvent2.EVENT_NEW_METADATA_608) {
            newPlayerEvent = new PlayerEvent(cmdData.getLong("timestamp"), PlayerEvent.EventType.EVENT_608, cmdData);
            addCc608Event(newPlayerEvent);
            return false; //CCs use their own queue
        } else if (command == PlayerEvents.AdEvent2.EVENT_NEW_BROADCAST_AD) {
            // Types "nad" and "lad" start an ad and "ret" ends it, compared without regard to
            // case; any other type is ignored.
            if(cmdData.getString("type").equalsIgnoreCase("nad") || cmdData.getString("type").equalsIgnoreCase("lad")){
                newPlayerEvent = new PlayerEvent(cmdData.getLong("ts"),
                        PlayerEvent.EventType.EVENT_AD, cmdData);
            }else if(cmdData.getString("type").equalsIgnoreCase("ret")){
                newPlayerEvent = new PlayerEvent(cmdData.getLong("ts"),
                        PlayerEvent.EventType.EVENT_AD_FINISHED, cmdData);
            }else {
                return false;
            }
        } else if (command == PlayerEvents.AdEvent2.EVENT_NEW_METADATA_TTML) {
            addTtmlEvent(new PlayerEvent(cmdData.getLong("beginTime"), PlayerEvent.EventType.EVENT_TTML, cmdData));
            return false;
        } else {
            return false;
        }
        // Only metadata and broadcast-ad events reach this point; every branch, this one included,
        // returns false.
        queueMetadataEvent(newPlayerEvent);
        return false;
    }

    @Override
    public boolean onPlayerEvent(final PlaybackEvent event, final Bundle cmdData) {
        if (isClosed()) {
            Logger.logError(TAG,CaptionManager.class + " is called after being closed.");
            return false;
        }

        // Video end drops only pending metadata; captions are cleared only when the whole playlist
        // completes.
        if (event == PlaybackEvent.VIDEO_ENDED) {
            clearMetadataQueue();
        } else if (event == PlaybackEvent.VIDEO_PLAYLIST_COMPLETED) {
            clearCaptionQueue();
        } else if (event == PlaybackEvent.VIDEO_PLAYHEAD) {
            boolean isVod = cmdData.getBoolean("curIsVod");
            boolean isAd = cmdData.getBoolean("curIsAd");

            String tsKey = "ts";

            // jalvilix VOD specific
            if (isVod && cmdData.containsKey("ots")) {
                tsKey = "ots";
            }

            dispatchMetadata(cmdData.getLong(tsKey));
            dispatchCaptions(cmdData.getLong(tsKey), isVod, isAd);
        }
        return false;
    }

    @Override
    protected synchronized void close() {
        // reset must run before super.close, because reset returns early once the component
        // reports itself closed.
        reset();
        super.close();
    }

    @Override
    protected void reset() {
        if (isClosed()) {
            Logger.logError(TAG,CaptionManager.class + " is called after being closed.");
            return;
        }
        // Clearing ccInitialized lets the next 608 event empty the caption queue again.
        ccInitialized  = false;
        clearMetadataQueue();
        clearCaptionQueue();
    }
}
