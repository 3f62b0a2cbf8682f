package com.jalvilix.androidsdk.integration.api;

import android.content.Context;

import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.player.JalvilixPlayer;
import com.jalvilix.androidsdk.player.PlayerLayout;

import org.json.JSONObject;

@SuppressWarnings({"EmptyMethod", "WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
public abstract class PlayerApi {

    // Expected to be called with a layout before any session is started.
    public abstract boolean initialize(Context context, PlayerLayout layout);

    public abstract boolean startSession(String mcpId, VideoType vtype, PlaybackOptions options);

    public abstract JSONObject getMetadata();

    public abstract VideoType getSessionInfo();

    // Cuepoints arrive as one string, and ads can be turned off per session through the flag.
    public abstract boolean startSessionWithAds(String mcpId, VideoType vtype, PlaybackOptions options, boolean adsEnabled, String cuepoints);

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    // The buffer size is given in milliseconds.
    public abstract boolean setBufferSize(int ms);

    public abstract boolean setContentId(String content);

    public abstract boolean setPlaybackRate(float rate);

    public abstract boolean isLive();

    public abstract boolean isMuted();

    public abstract boolean isAdPlaying();

    // Despite the name, this returns the player object rather than a separate settings type.
    public abstract JalvilixPlayer getAdSettings();
}
