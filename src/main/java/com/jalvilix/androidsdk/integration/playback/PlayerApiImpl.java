/*
 * Implements PlayerApi on top of a single JalvilixPlayer that initialize creates; every control
 * method logs and returns false until that player exists. Mute, pause, resume, seek, volume and
 * captions call the player directly on the caller's thread. Loading and stopping are instead
 * queued as commands on SdkCore for PlaybackCommandRunner. startSessionWithAds queues STOP, then
 * PAL_GENERATE_NONCE when the nonce tracker is active, then the play command, and relies on that
 * queue order to stop the old video and fetch the nonce before the new load.
 */
package com.jalvilix.androidsdk.integration.playback;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.SdkCore;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.integration.api.PlayerApi;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.JalvilixPlayer;
import com.jalvilix.androidsdk.player.PalNonceController;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles top-level video control
 */
public class PlayerApiImpl extends PlayerApi {
    private static final String logTag = SdkInfo.class.getSimpleName();
    private final SdkCore integration;
    /**
     * Set when a play command is queued, not when playback starts. It stays null until the first
     * load and keeps its old value when the videoType matches no branch.
     */
    private VideoType currentVideoType = null;
    private JalvilixPlayer player = null;


    public PlayerApiImpl(SdkCore integration) {
        this.integration = integration;
    }

    @Override
    public VideoType getVideoType() {
        return currentVideoType;
    }

    /**
     * Returns null before initialize, so callers must handle a missing status.
     */
    @Override
    public JSONObject getStatus() {
        Logger.logDebug(logTag, "JalvilixSDK::getStatus:");
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return null;
        }

        return player.getVideoStatus();
    }

    @Override
    public JalvilixPlayer getPlayer() {
        return player;
    }

    /**
     * Null arguments return false and change nothing. Each successful call creates a new player
     * and puts it at the front of both the listeners and eventHandlers lists.
     */
    @Override
    public boolean initialize(Context context, PlayerLayout layout) {
        Logger.logDebug(logTag, "JalvilixSDK::initPlayer:");
        if (context == null || layout == null) {
            Logger.logError(logTag, "Player initialization failed. Do not pass null parameters");
            return false;
        }

        // The layout is stored on integration first, because the player constructor call and the
        // controller setup below read integration.player.
        integration.player = layout;

        player = new JalvilixPlayer(context, integration.player);
        Logger.setListener(player);
        integration.listeners.add(0, player);
        integration.eventHandlers.add(0, player);
        player.initChromecast();
        // Hides and disables full screen, clears the play and pause state icons by passing null,
        // and sets the fullscreen button state to 0.
        integration.player.adController.setFullScreenVisibility(View.GONE);
        integration.player.adController.setFullScreenEnabled(false);
        integration.player.adController.setStateIcon(PlayerLayout.PlaybackState.PLAY, null);
        integration.player.adController.setStateIcon(PlayerLayout.PlaybackState.PAUSE, null);
        integration.player.controlBarController.setButtonState(PlayerLayout.ControlButton.FULLSCREEN, 0);

        // The media backend gets the new layout, and a registered nonce tracker is told about the
        // view change; a failed tracker lookup is ignored and that step is skipped.
        integration.mediaBackend.setPlayer(layout);
        PalNonceController nonceController = null;
        try {
            nonceController = (PalNonceController) integration.mediaBackend.findTracker(PalNonceController.class.getName());
        } catch (Exception e) {}
        if (nonceController != null) {
            nonceController.onPlayerViewChanged(integration.player);
        }

        integration.dispatchNextEvent();
        return true;
    }

    @Override
    public boolean startSession(String videoId, VideoType videoType, PlaybackOptions options) {
        Logger.logDebug(logTag, "JalvilixSDK::load() " + videoId + " | " + videoType);
        integration.failoverInProgress = false;
        return startSessionWithAds(videoId, videoType, options, false,null);
    }

    @Override
    public boolean startSessionWithAds(String videoId, VideoType videoType, PlaybackOptions options, boolean failOverEnabled, String videoToken) {
        Logger.logDebug(logTag, "JalvilixSDK::load() " + videoId + " | " + videoType + " | failover:"+failOverEnabled+" | token:"+videoToken);
        // Stamped before validation, so even a rejected call updates lastErrorTime.
        integration.lastErrorTime = System.currentTimeMillis();
        if (videoId == null || videoId.isEmpty()) {
            Logger.logError(logTag, "Please don't set video to null.");
            return false;
        }

        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }

        SdkInfo.publishSdkEvent(PlayerEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);

        // The result is ignored, so null options still continue. The STOP below then carries null
        // options, and the runner stops the video without checking isLoaded().
        updatePlaybackOptions(options);
        integration.queueEvent(PlaybackCommandRunner.CommandType.STOP, null, options);

        try {
            Logger.logDebug(logTag, "JalvilixSDK::load() JalvilixConfig: " + JalvilixConfig.getJsonConfig().toString(1));
            Logger.logDebug(logTag, "JalvilixSDK::load() JalvilixPlaybackOptions: " + options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle extras = new Bundle();
        extras.putString("mcpId", videoId);
        // The token is added only when it is non-empty, so the runner's getString("videoToken")
        // returns null otherwise.
        if(videoToken!=null && videoToken.length() > 0)
        {
            extras.putString("videoToken", videoToken);
        }
        extras.putBoolean("isFailover", failOverEnabled);
        // Only MCP videos use a nonce. It is queued only if the tracker is active now, and the
        // runner checks again before it fetches.
        if (videoType == VideoType.VIDEO_TYPE_MCP) {
            try {
                PalNonceController analyticsManager = (PalNonceController) integration.mediaBackend.findTracker(PalNonceController.class.getName());
                if (analyticsManager != null && analyticsManager.isActive()) {
                    integration.queueEvent(PlaybackCommandRunner.CommandType.PAL_GENERATE_NONCE, extras, options);
                }
            } catch (Exception e) {
                Logger.logDebug(logTag, "JalvilixSDK::load() Analytics Manager is not available");
            }
            // Queued even when the tracker lookup threw, so the load goes ahead without a nonce.
            integration.queueEvent(PlaybackCommandRunner.CommandType.PLAY_MCP, extras, options);
            currentVideoType = VideoType.VIDEO_TYPE_MCP;

        } else if (videoType == VideoType.VIDEO_TYPE_MCP_OFFLINE) {
            integration.queueEvent(PlaybackCommandRunner.CommandType.PLAY_MCP_OFFLINE, extras, options);
            currentVideoType = VideoType.VIDEO_TYPE_MCP_OFFLINE;

        } else if (videoType == VideoType.VIDEO_TYPE_MCP_DIRECT) {
            integration.queueEvent(PlaybackCommandRunner.CommandType.PLAY_MCP_DIRECT, extras, options);
            currentVideoType = VideoType.VIDEO_TYPE_MCP_DIRECT;

        } else if (videoType == VideoType.VIDEO_TYPE_URL) {
            integration.queueEvent(PlaybackCommandRunner.CommandType.PLAY_URL, extras, options);
            currentVideoType = VideoType.VIDEO_TYPE_URL;
        }

        // Published and followed by true for any videoType, including one that matched no branch
        // and queued no play command.
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.LOAD_REQUESTED, extras);
        return true;
    }

    @Override
    public boolean mute() {
        Logger.logDebug(logTag, "JalvilixSDK::mute:");
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }
        return player.mute();
    }

    @Override
    public boolean pause() {
        Logger.logDebug(logTag, "JalvilixSDK::pause:");
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }
        return player.pause();
    }

    @Override
    public boolean resume() {
        Logger.logDebug(logTag, "JalvilixSDK::resume:");
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }
        return player.resumeVideo();
    }

    @Override
    public boolean seek(int seekPosition) {
        Logger.logDebug(logTag, "JalvilixSDK::seek: " + seekPosition);
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }
        // Values above 100 are clamped to 98, so 150 becomes 98 while 100 stays 100. Negative
        // values are passed on unchanged.
        if(seekPosition>100){
          seekPosition = 98;
        }
        return player.seekVideoPercent(seekPosition);
    }

    @Override
    public boolean setCaptionLanguage(String language) {
        Logger.logDebug(logTag, "JalvilixSDK::setCaptionLanguage: " + language);
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }
        return player.setCaptionLanguage(language);
    }

    @Override
    public boolean setVolume(float volume) {
        Logger.logDebug(logTag, "JalvilixSDK::setVolume: " + volume);
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }
        return player.setVolume(volume);
    }

    @Override
    public boolean stop() {
        Logger.logDebug(logTag, "JalvilixSDK::stop: ");
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }

        // The stop runs later on the command thread, so true means only that it was queued. Null
        // options make the runner stop the video without the isLoaded() check.
        integration.queueEvent(PlaybackCommandRunner.CommandType.STOP, null, null);
        return true;
    }

    @Override
    public boolean unmute() {
        Logger.logDebug(logTag, "JalvilixSDK::unmute: ");
        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }

        return player.unmute();
    }

    /**
     * Sends customData and chromecastUserData, when set, as separate plugin events using their
     * toString() form. It returns true even when neither is set.
     */
    public boolean updatePlaybackOptions(PlaybackOptions playbackOptions) {
        Logger.logDebug(logTag, "JalvilixSDK::updatePlaybackOptions: " + playbackOptions);
        if (playbackOptions == null) {
            Logger.logError(logTag, "Please don't set JalvilixPlaybackOptions to null.");
            return false;
        }

        if (player == null) {
            Logger.logError(logTag, "Player is not initialized");
            return false;
        }

        if (playbackOptions.customData != null) {
            Bundle extras = new Bundle();
            extras.putString("userData", playbackOptions.customData.toString());
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_USER_DATA, extras);
        }

        if (playbackOptions.chromecastUserData != null) {
            Bundle extras = new Bundle();
            extras.putString("chromecastUserData", playbackOptions.chromecastUserData.toString());
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_CHROMECAST_USER_DATA, extras);
        }
        return true;
    }
}
