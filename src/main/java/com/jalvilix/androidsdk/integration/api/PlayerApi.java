/*
 * Abstract contract that a player implementation fulfils. It is bound to a context and layout,
 * starts playback sessions with or without ads, and exposes transport controls, volume, captions,
 * status as JSON and the underlying JalvilixPlayer. Most operations report success as a boolean.
 */
package com.jalvilix.androidsdk.integration.api;

import android.content.Context;

import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.player.JalvilixPlayer;
import com.jalvilix.androidsdk.player.PlayerLayout;

import org.json.JSONObject;

@SuppressWarnings({"EmptyMethod", "WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
public abstract class PlayerApi {

    public abstract boolean initialize(Context context, PlayerLayout layout);

    public abstract boolean startSession(String mcpId, VideoType vtype, PlaybackOptions options);

    public abstract JSONObject getStatus();

    public abstract VideoType getVideoType();

    // Works like startSession, plus an ads switch and the cue points passed as one string.
    public abstract boolean startSessionWithAds(String mcpId, VideoType vtype, PlaybackOptions options, boolean adsEnabled, String cuepoints);

    public abstract boolean mute();

    public abstract boolean pause();

    // The position is given in percent of the duration.
    public abstract boolean seek(int percent);

    public abstract boolean setCaptionLanguage(String language);

    public abstract boolean setVolume(float volume);

    public abstract boolean resume();

    public abstract boolean stop();

    public abstract boolean unmute();

    public abstract JalvilixPlayer getPlayer();
}
