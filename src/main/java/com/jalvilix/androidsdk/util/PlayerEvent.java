/*
 * Stores an event type and a timestamp with an Android Bundle of extra values. Comparison orders
 * events by ascending timestamp.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Class that encapsulates a player event and the time it was triggered, e.g. Ad event.
 */
public class PlayerEvent implements Comparable<PlayerEvent> {

    public enum EventType {
        EVENT_608, EVENT_CC, EVENT_AD, EVENT_AD_FINISHED, EVENT_METADATA, EVENT_TTML
    }

    private long timestamp;
    private EventType type;
    private Bundle data;

    public PlayerEvent(long timestamp, EventType type) {
        // Gives each event its own empty Bundle, so putString has somewhere to write.
        this(timestamp, type, new Bundle());
    }

    public PlayerEvent(long timestamp, EventType type, Bundle data) {
        this.timestamp = timestamp;
        this.type = type;
        this.data = data;
    }

    public void putString(String key, String what) {
        data.putString(key, what);
    }

    @Override
    public int compareTo(PlayerEvent pe) {
        // Returns the timestamp difference cast to int, so an earlier event sorts before a later
        // one.
        return (int) (timestamp - pe.timestamp);
    }

    public Bundle getData() {
        return data;
    }

    public int getInt(String key) {
        return data.getInt(key);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return timestamp + "\t" + type;
    }

}
