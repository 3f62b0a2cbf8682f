/*
 * Tracks a component's lifecycle: it starts READY, close() makes it CLOSED with no way back, and
 * subclasses supply reset().
 */
package com.jalvilix.androidsdk.player;

public abstract class PlayerComponent {
    protected enum PlayerState { READY, CLOSED }
    protected PlayerState state = PlayerState.READY;


    protected void close () {
        state = PlayerState.CLOSED;
    }

    protected abstract void reset ();

    protected boolean isClosed () {
        return state == PlayerState.CLOSED;
    }

}
