package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.PlayerLayout;

/**
 * Base of the analytics trackers that AnalyticsManager feeds. Every hook does nothing and returns
 * false; a tracker overrides the ones it needs and calls super.
 */
public abstract class PlayerEventListener {
    /**
     * Set by release(); a tracker ignores events once it is set.
     */
    protected boolean releasePending = false;
    /**
     * The player layout last passed to onPlayerViewChanged.
     */
    protected PlayerLayout playerView;

    public boolean onPlayerEvent(PlayerEvent event, String message, Bundle data) {
        return false;
    }

    public boolean onAdEvent(PlayerEvents.AdEvent2 event, Bundle data) {
        return false;
    }

    public boolean onPlaybackEvent(PlaybackEvent event, Bundle data) {
        return false;
    }

    public void onPlayerViewChanged(PlayerLayout view) {
        playerView = view;
    }

    public void release() {
        releasePending = true;
    }
}
