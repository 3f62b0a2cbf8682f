package com.jalvilix.androidsdk.integration.models;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.playback.PlaybackCommandRunner;

import java.util.Objects;

/**
 * Class ContentRequest describing a request to the player by its type
 *
 */
public class ContentRequest {
    /** The type of the request */
    public final PlaybackCommandRunner.CommandType requestType;
    /** Optional object attached to the request */
    public final Object tag;
    /** Extra parameters of the request */
    public final Bundle extras;
    public ContentRequest(PlaybackCommandRunner.CommandType requestType,
                          Bundle extras, Object tag) {
        this.requestType = requestType;
        this.extras = extras;
        this.tag = tag;
    }

    /**
     * Two requests are equal when they have the same request type;
     * the tag and the extras are not compared.
     */
    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only requestType, so in hash-based collections requests of the
        // same type collide and replace each other.
        if (this == o) return true;
        if (o == null || ContentRequest.class != o.getClass()) return false;
        ContentRequest request = (ContentRequest) o;
        return requestType == request.requestType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestType);
    }

    @Override
    public String toString() {
        // There is no separator before videoId, and the mcpId value may print as null when the key
        // is missing.
        return "Request{" +
                "requestType=" + requestType +
                "videoId=" + (extras == null ? "none" : extras.getString("mcpId")) +
                '}';
    }
}
