/*
 * Publishes SDK, plugin and player events through a static FIFO queue and a shared executor. Each
 * publish method appends one event under the queue's lock and submits one EventDispatchTask. Each
 * task removes the oldest queued event, not necessarily the one its own publisher added, and hands
 * it to the static SdkCore that create last stored. Which QueuedEvent field is non-null decides
 * the SdkCore method: dispatchError, handleEvent or notifySinks.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.api.DownloadUtil;
import com.jalvilix.androidsdk.integration.api.PlayerApi;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public abstract class SdkInfo {
    public abstract boolean close();

    protected static ExecutorService executor;
    public PlayerLayout player;
    public PlayerApi playerApi;
    public DownloadUtil downloadApi;
    private final static String TAG = "j";
    private static SdkCore instance;
    /**
     * Touched only inside blocks synchronized on itself, since publishers and dispatch tasks may
     * run on different threads.
     */
    protected final static LinkedList<QueuedEvent> eventQueue = new LinkedList<>();

    /**
     * Each constructor sets exactly one of the three event fields, which is how the dispatch task
     * and toString tell the kinds apart.
     */
    private static class QueuedEvent {
        private PlayerEvents.AdEvent2 pluginEvent;
        private PlayerEvent sdkEvent;
        private PlaybackEvent playerEvent;
        private Bundle extras;
        private String eventName;

        private QueuedEvent(PlayerEvents.AdEvent2 pluginEvent, Bundle extras) {
            this.pluginEvent = pluginEvent;
            this.extras = extras;
        }

        private QueuedEvent(PlayerEvent sdkEvent, String eventName, Bundle extras) {
            this.sdkEvent = sdkEvent;
            this.eventName = eventName;
            this.extras = extras;
        }

        private QueuedEvent(PlaybackEvent playerEvent, Bundle extras) {
            this.playerEvent = playerEvent;
            this.extras = extras;
        }

        @Override
        public String toString() {
            if (playerEvent != null) {
                return playerEvent.toString();
            } else if (pluginEvent != null) {
                return pluginEvent.toString();
            } else if (sdkEvent != null) {
                return sdkEvent.toString();
            } else {
                return "Event is not set.";
            }
        }
    }

    private static class EventDispatchTask implements Runnable {
        @Override
        public void run() {
            QueuedEvent event = null;
            // Only the poll holds the lock; delivery runs outside it, so a slow listener does not
            // hold up publishers.
            synchronized (eventQueue) {
                event = eventQueue.poll();
            }

            if (event != null) {
                // With no instance, the polled event is logged and discarded, not requeued.
                if (instance != null) {
                    if (event.playerEvent != null) {
                        instance.dispatchError(event.playerEvent, event.extras);
                    } else if (event.pluginEvent != null) {
                        instance.handleEvent(event.pluginEvent, event.extras);
                    } else if (event.sdkEvent != null) {
                        instance.notifySinks(event.sdkEvent, event.eventName, event.extras);
                    }
                } else {
                    Logger.logError(TAG, "Jalvilix SDK is closed! Cannot publish event:" + event);
                }
            } else {
                Logger.logError(TAG, "Event list empty, cannot publish anything");
            }
        }
    }

    /**
     * Polling is FIFO, but if the executor runs tasks in parallel, queued events can reach SdkCore
     * in a different order.
     */
    private static void dispatchNextEvent() {
        try {
            // execute an event into the thread pool, even if the pool is full, just drop it
            executor.execute(new EventDispatchTask());
        } catch (RejectedExecutionException e) {
            // Do nothing
        }
    }

    /**
     * JalvilixConfig must exist first. Each call replaces the static instance that all pending and
     * future dispatch tasks deliver to.
     */
    public static SdkInfo create(Context c, PlayerEventListener playerEventListener, EventListener jalvilixAnalyticsListener) {
        if (JalvilixConfig.getInstance() == null) {
            throw new JalvilixException("JalvilixConfig instance cannot be null");
        }

        instance = new SdkCore(c, playerEventListener, jalvilixAnalyticsListener);
        return instance;
    }

    public static String getSdkName() {
        return "Jalvilix Android SDK";
    }

    public static String getVersion() {
        return "6.1.1";
    }

    /**
     * Yields "Jalvilix Android SDK/6.1.1".
     */
    public static String getUserAgent() {
        return getSdkName() + "/" + getVersion();
    }

    public static void publishSdkEvent(PlayerEvent playerEvent, String message, Bundle state) {
        synchronized (eventQueue) {
            eventQueue.offer(new QueuedEvent(playerEvent, message, state));
        }
        dispatchNextEvent();
    }

    public static void publishPluginEvent(PlayerEvents.AdEvent2 event, Bundle eventInfo) {
        synchronized (eventQueue) {
            eventQueue.offer(new QueuedEvent(event, eventInfo));
        }
        dispatchNextEvent();
    }

    public static void publishPlayerEvent(PlaybackEvent playbackEvent, Bundle eventInfo) {
        synchronized (eventQueue) {
            eventQueue.offer(new QueuedEvent(playbackEvent, eventInfo));
        }
        dispatchNextEvent();
    }
}
