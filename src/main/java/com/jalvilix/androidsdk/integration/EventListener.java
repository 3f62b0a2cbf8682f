package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

/**
 * One callback receives every kind of SDK event, so implementations must check eventId and
 * referenceId before acting.
 */
public interface EventListener {
    /**
     * EventListener is an event notification interface that is called when the SDK publishes an event.
     * Please be sure the event you received is what you are waiting for before performing the action. Use eventId and referenceId value
     * to identify the event.
     *
     * @param eventId uniquely identifies the player events.
     * @param referenceId a reference value sent together with the event.
     * @param map  extra data to pass on particular event.
     */
    boolean onEvent(PlayerEvent eventId, String referenceId, Bundle map);
}
