package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

/**
 * Receives playback-level events, kept apart from the SDK events delivered through EventListener.
 */
public interface PlayerEventListener {
    /**
     * PlayerEventListener is an event notification interface that is called when a player event occurs.
     *
     * @param playbackEvent uniquely identifies the player events.
     * @param data extra data to pass on particular event.
     */
    boolean onPlayerEvent(PlaybackEvent playbackEvent, Bundle data);
}
