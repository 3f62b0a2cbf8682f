/*
 * Fans out player, playback and ad events from one receiver to a list of analytics and ad
 * trackers, chosen from the plugins enabled in the global JalvilixConfig. The constructor fills
 * the list once. It always starts with MacroManager and ends with VideoViewPingTracker, with the
 * optional trackers in a fixed order between them. onEvent, handleEvent and onPlayerEvent each
 * walk that list in insertion order and call the matching tracker callback. setPlayer forwards a
 * new player view the same way, close releases every tracker, and findTracker lets callers reach
 * one tracker by its class name.
 */
package com.jalvilix.androidsdk.loader;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.adobe.AkamaiQosTracker;
import com.jalvilix.androidsdk.adobe.ComScoreManager;
import com.jalvilix.androidsdk.adobe.ConvivaManager;
import com.jalvilix.androidsdk.adobe.GoogleAnalyticsTracker;
import com.jalvilix.androidsdk.adobe.MoatAdTracker;
import com.jalvilix.androidsdk.adobe.PlayerEventListener;
import com.jalvilix.androidsdk.adobe.VideoViewPingTracker;
import com.jalvilix.androidsdk.adobe.AdobeExperienceManager;
import com.jalvilix.androidsdk.adobe.HeartbeatBasicTracker;
import com.jalvilix.androidsdk.adobe.HeartbeatFullTracker;
import com.jalvilix.androidsdk.tracking.cloud.CloudVideoAnalytics;
import com.jalvilix.androidsdk.nielsen.NielsenDcrTracker;
import com.jalvilix.androidsdk.nielsen.NielsenTvrTracker;
import com.jalvilix.androidsdk.openmeasurement.OpenMeasurementEventListener;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixException;
import com.jalvilix.androidsdk.integration.EventListener;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.player.PalNonceController;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements three listener interfaces so a single instance can be registered for command, player
 * and playback events; every call is delivered to each tracker in list order.
 */
public class AnalyticsManager implements PlayerEvents.CommandListener, EventListener, com.jalvilix.androidsdk.integration.PlayerEventListener {
    private static final String TAG = "a";
    /**
     * Holds the trackers in dispatch order; the constructor replaces this initial empty list, and
     * no method here adds or removes entries afterward.
     */
    private ArrayList<PlayerEventListener> trackers = new ArrayList();

    /**
     * Logs and throws JalvilixException if context is null or JalvilixConfig has no instance. The
     * tracker list is built once here from the plugins enabled in the config.
     */
    public AnalyticsManager(Context context1) {
        if (context1 == null) {
            String errMsg = "Context is null or invalid! Unable to create Analytics Manager!";
            Logger.logError(TAG, errMsg);
            throw new JalvilixException(errMsg);
        } else if (JalvilixConfig.getInstance() == null) {
            String errMsg = "JalvilixConfig is not initialized! Unable to create Analytics Manager!";
            Logger.logError(TAG, errMsg);
            throw new JalvilixException(errMsg);
        } else {
            WeakReference<Context> weakContext1 = new WeakReference(context1);
            JalvilixConfig config = JalvilixConfig.getInstance();
            this.trackers = new ArrayList();
            // MacroManager is added unconditionally and first, so it sees each event before any
            // other tracker.
            this.trackers.add(new MacroManager());

            if (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.pal)) {
                this.trackers.add(new PalNonceController(context1));
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.akamaiqos)) {
                this.trackers.add(new AkamaiQosTracker(context1));
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.comscore)) {
                this.trackers.add(new ComScoreManager(context1));
            }

            // Enabling ComScoreVCE adds no tracker; it only logs a debug warning.
            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.comscorevce)) {
                Logger.logDebug(TAG, "Warning! ComScoreVCE is not implemented yet!");
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.conviva)) {
                try {
                    this.trackers.add(new ConvivaManager(context1));
                } catch (Exception e) {
                    // Conviva is optional; it is skipped when it cannot be created
                }
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.googleanalytics)) {
                this.trackers.add(new GoogleAnalyticsTracker(context1));
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.cloudvideoanalytics)) {
                this.trackers.add(new CloudVideoAnalytics(context1));
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.adobeExperience)) {
                this.trackers.add(new AdobeExperienceManager());
            }

            // Exactly one heartbeat tracker is added when the plugin is enabled; trackingEnabled
            // selects which one.
            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.heartbeat)) {
                if (config.heartbeatConfig.trackingEnabled) {
                    this.trackers.add(new HeartbeatFullTracker());
                } else {
                    this.trackers.add(new HeartbeatBasicTracker());
                }
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.moat)) {
                this.trackers.add(new MoatAdTracker());
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.nielsendcr)) {
                this.trackers.add(new NielsenDcrTracker(context1));
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.nielsentvr)) {
                this.trackers.add(new NielsenTvrTracker(context1));
            }

            if (config.pluginLookup.isEnabled(JalvilixConfig.PluginName.openmeasurement)) {
                this.trackers.add(new OpenMeasurementEventListener(context1));
            }

            // Added unconditionally and last, so it receives each event after all plugin trackers.
            // With no plugins enabled, the list holds just MacroManager and VideoViewPingTracker.
            this.trackers.add(new VideoViewPingTracker());
        }
    }

    /**
     * Calls release on every tracker in list order but leaves them in the list, so events sent
     * after close still reach the released trackers. An exception from one release stops the loop
     * and skips the remaining trackers.
     */
    public void close() {
        Iterator<PlayerEventListener> iterator = this.trackers.iterator();

        while(iterator.hasNext()) {
            PlayerEventListener tracker = iterator.next();
            tracker.release();
        }

    }

    /**
     * Passes the event, message and bundle unchanged to each tracker's onPlayerEvent. The same
     * bundle instance is shared, so a tracker that mutates it affects the trackers after it.
     * Always returns false, whatever the trackers do.
     */
    @Override
    public boolean onEvent(PlayerEvent e, String message, Bundle bundle) {
        Iterator<PlayerEventListener> iterator = this.trackers.iterator();

        while(iterator.hasNext()) {
            PlayerEventListener tracker = iterator.next();
            tracker.onPlayerEvent(e, message, bundle);
        }

        return false;
    }

    /**
     * Matches the fully qualified name from getName(), e.g.
     * "com.jalvilix.androidsdk.adobe.ConvivaManager", not the simple class name. Returns the first
     * match, or null when no tracker of that class was added.
     */
    public PlayerEventListener findTracker(String name) {
        if (this.trackers != null) {
            Iterator<PlayerEventListener> iterator = this.trackers.iterator();

            while(iterator.hasNext()) {
                PlayerEventListener tracker = iterator.next();
                // The comparison is exact and case-sensitive, so the simple name "ConvivaManager"
                // finds nothing and the method returns null.
                if (tracker.getClass().getName().equals(name)) {
                    return tracker;
                }
            }
        }

        return null;
    }

    /**
     * Forwards each AdEvent2 to every tracker's onAdEvent without filtering by event type, so each
     * tracker must ignore the events it does not use. Always returns false.
     */
    @Override
    public boolean handleEvent(PlayerEvents.AdEvent2 e2, Bundle bundle) {
        Iterator<PlayerEventListener> iterator = this.trackers.iterator();

        while(iterator.hasNext()) {
            PlayerEventListener tracker = iterator.next();
            tracker.onAdEvent(e2, bundle);
        }

        return false;
    }

    /**
     * Routes each PlaybackEvent to onPlaybackEvent on every tracker. An exception thrown by one
     * tracker propagates out of this method, and the trackers after it miss the event. Always
     * returns false.
     */
    @Override
    public boolean onPlayerEvent(PlaybackEvent e, Bundle bundle) {
        Iterator<PlayerEventListener> iterator = this.trackers.iterator();

        while(iterator.hasNext()) {
            PlayerEventListener tracker = iterator.next();
            tracker.onPlaybackEvent(e, bundle);
        }

        return false;
    }

    /**
     * Notifies each tracker through onPlayerViewChanged; newPlayer is passed through as given,
     * with no null check.
     */
    public void setPlayer(PlayerLayout newPlayer) {
        Iterator<PlayerEventListener> iterator = this.trackers.iterator();

        while(iterator.hasNext()) {
            PlayerEventListener tracker = iterator.next();
            tracker.onPlayerViewChanged(newPlayer);
        }

    }
}
