/*
 * A worker loop that takes ContentRequest commands one at a time from SdkCore's shared eventQueue2
 * while integration.running is true, and runs each according to its CommandType. Playback commands
 * build a playlist through VideoLoader, or an offline media item through the download API, and
 * hand it to the player owned by integration.playerApi. Adobe commands and MCP feed fetches are
 * not run here; they are sent on as published SDK or plugin events. Producers such as
 * PlayerApiImpl add commands through integration.queueEvent, and this loop runs them in queue
 * order. That order lets a nonce command finish before the PLAY_MCP command queued after it reads
 * the nonce.
 */
package com.jalvilix.androidsdk.integration.playback;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.SdkCore;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.models.ContentRequest;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.loader.VideoLoader;
import com.jalvilix.androidsdk.player.PalNonceController;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Tuple;
import com.google.android.exoplayer2.u2;

import java.util.ArrayList;

/**
 * Processes queued playback and Adobe commands while the integration is running.
 */
public class PlaybackCommandRunner implements Runnable {
    /**
     * Built from SdkInfo's simple name, so this class logs under the same tag as SdkInfo.
     */
    private static final String logTag = SdkInfo.class.getSimpleName();
    private final SdkCore integration;

    /**
     * Each value has its own branch in run(); PLAY_MCP, PLAY_MCP_OFFLINE, PLAY_MCP_DIRECT and
     * PLAY_URL match the VideoType cases that PlayerApiImpl queues.
     */
    public enum CommandType { ADOBE_CHECK_AUTHN, ADOBE_LOGIN, ADOBE_LOGIN_TEMPPASS, ADOBE_LOGOUT, ADOBE_SET_SELECTED_MVPD, JALVILIX_GET_MCP_FEED, PAL_GENERATE_NONCE, PLAY_MCP, PLAY_MCP_OFFLINE, PLAY_MCP_DIRECT, PLAY_URL, STOP, HANDLE_NEW_EVENT }

    public PlaybackCommandRunner(SdkCore integration) {
        this.integration = integration;
    }

    /**
     * Looks up the PalNonceController tracker by class name. Any exception from the lookup or the
     * cast returns null, so both callers check for null and also check isActive() before they use
     * it.
     */
    private PalNonceController getAnalyticsManager() {
        try {
            return (PalNonceController)integration.mediaBackend.findTracker(PalNonceController.class.getName());
        } catch (Exception e) {
            Logger.logDebug(logTag, "Analytics Manager is not available");
            return null;
        }
    }

    @Override
    public void run() {
        // The running flag is checked once per pass, so after it turns false the loop ends once
        // the current command and at most one 50 ms wait have finished.
        while (integration.running) {
            ContentRequest contentRequest = null;
            synchronized (integration.eventQueue2) {
                // The wait has a time limit, so the loop checks running again even if nobody
                // notifies the queue. An interrupt is ignored and is handled the same way as a
                // timeout.
                if (integration.eventQueue2.isEmpty() && integration.running) {
                    try {
                        integration.eventQueue2.wait(50);
                    } catch (InterruptedException e) {
                        // Do nothing.
                    }
                }
                // The queue is checked again after waking, because a timeout or an early wakeup
                // can leave it still empty.
                if (!integration.eventQueue2.isEmpty()) {
                    contentRequest = integration.eventQueue2.removeFirst();
                }
            }

            if (contentRequest == null) {
                continue;
            }

            // The nonce is fetched synchronously on this thread, so a PLAY_MCP command queued
            // after it can read the new nonce through getNonce().
            if (contentRequest.requestType == CommandType.PAL_GENERATE_NONCE) {
                PalNonceController analyticsManager = getAnalyticsManager();
                if (analyticsManager != null && analyticsManager.isActive()) {
                    analyticsManager.fetchNonceSynchronous();
                }

            } else if (contentRequest.requestType == CommandType.PLAY_MCP_OFFLINE) {
                if (integration.playerApi.getPlayer() != null) {
                    // A missing mcpId defaults to an empty string rather than null before it goes
                    // to buildMediaItem.
                    String assetId = contentRequest.extras.getString("mcpId", "");
                    // The download API that SdkCore creates is a DownloadApiImpl.
                    u2 mediaItem = ((DownloadApiImpl) integration.downloadApi).buildMediaItem(assetId);
                    if (mediaItem != null) {
                        integration.playerApi.getPlayer().loadMediaItem(mediaItem);
                    } else {
                        Logger.logError(logTag, "Video is not available for offline playback. AssetId: " + assetId);
                    }
                } else {
                    Logger.logError(logTag, "Player is not initialized");
                }

            } else if (contentRequest.requestType == CommandType.PLAY_MCP) {
                PalNonceController analyticsManager = getAnalyticsManager();
                // The nonce is passed as null when the tracker is missing or inactive, so the
                // video is still fetched without it.
                String pal_url = (analyticsManager != null && analyticsManager.isActive()) ? analyticsManager.getNonce(): null;
                Tuple item =
                   VideoLoader.fetchVideo(contentRequest.extras.getString("mcpId"), contentRequest.extras.getBoolean("isFailover"),
                                                  (PlaybackOptions)contentRequest.tag, contentRequest.extras.getString("videoToken"), pal_url);
                // item.first is the list of playlist entries and item.second is the Playable
                // handed to loadPlaylist with it. A null result and an empty list are both
                // reported as an empty playlist.
                if (item != null && ((ArrayList) item.first).size() > 0) {
                    if (integration.playerApi.getPlayer() != null) {
                        // Skip loading when another PLAY_MCP request is already queued
                        if(!integration.eventQueue2.contains(new ContentRequest(CommandType.PLAY_MCP, null, null))){
                            integration.playerApi.getPlayer().loadPlaylist((ArrayList) item.first, (Playable) item.second);
                        }
                    } else {
                        Logger.logError(logTag, "Player is not initialized");
                    }
                } else {
                    Logger.logError(logTag, "Playlist to be played is empty.");
                }

            } else if (contentRequest.requestType == CommandType.PLAY_MCP_DIRECT) {
                // Direct MCP loading goes through loadFromJson and takes no nonce; the
                // empty-playlist and player checks are the same as for PLAY_MCP.
                Tuple item =
                        VideoLoader.loadFromJson(contentRequest.extras.getString("mcpId"), contentRequest.extras.getBoolean("isFailover"), (PlaybackOptions)contentRequest.tag, contentRequest.extras.getString("videoToken"));

                if (item != null && ((ArrayList) item.first).size() > 0) {
                    if (integration.playerApi.getPlayer() != null) {
                        integration.playerApi.getPlayer().loadPlaylist((ArrayList) item.first, (Playable) item.second);
                    } else {
                        Logger.logError(logTag, "Player is not initialized");
                    }
                } else {
                    Logger.logError(logTag, "Playlist to be played is empty.");
                }

            } else if (contentRequest.requestType == CommandType.PLAY_URL) {
                // PlayerApiImpl stores the caller's videoId under "mcpId" for every video type, so
                // here that extra holds the URL to play.
                Tuple item =
                        VideoLoader.loadDirectUrl(contentRequest.extras.getString("mcpId"), (PlaybackOptions)contentRequest.tag);

                if (item != null && ((ArrayList) item.first).size() > 0) {
                    if (integration.playerApi.getPlayer() != null) {
                        integration.playerApi.getPlayer().loadPlaylist((ArrayList) item.first, (Playable) item.second);
                    } else {
                        Logger.logError(logTag, "Player is not initialized");
                    }
                } else {
                    Logger.logError(logTag, "Playlist to be played is empty.");
                }
            } else if (contentRequest.requestType == CommandType.HANDLE_NEW_EVENT) {

                // The type extra defaults to "mcpid", so the flag is true when the type is absent
                // or is any casing of "mcpid" (for example "MCPID"), and false for any other
                // value.
                VideoLoader.loadLinearMetadata(contentRequest.extras.getString("id"), contentRequest.extras.getString("channelId"),
                        contentRequest.extras.getString("type", "mcpid").equalsIgnoreCase("mcpid"));

            } else if (contentRequest.requestType == CommandType.STOP) {
                if (integration.playerApi.getPlayer() != null) {
                    PlaybackOptions playbackOptions = (PlaybackOptions)contentRequest.tag;
                    // A STOP that carries options whose isLoaded() is true is skipped. A STOP with
                    // no options, such as the one stop() queues, always stops the video.
                    if (playbackOptions == null || !playbackOptions.isLoaded()) {
                        integration.playerApi.getPlayer().stopVideo(true);
                    }
                } else {
                    Logger.logError(logTag, "Player is not initialized");
                }

            } else if (contentRequest.requestType == CommandType.ADOBE_CHECK_AUTHN) {
                // The Adobe commands are only forwarded as HANDLE_ADOBE_COMMAND plugin events,
                // with no result read back here.
                sendAdobeCommand("checkAuthN", null);

            } else if (contentRequest.requestType == CommandType.ADOBE_LOGIN) {
                sendAdobeCommand("login", null);

            } else if (contentRequest.requestType == CommandType.ADOBE_LOGIN_TEMPPASS) {
                sendAdobeCommand("loginTempPass", contentRequest.extras);

            } else if (contentRequest.requestType == CommandType.ADOBE_LOGOUT) {
                sendAdobeCommand("logout", null);

            } else if (contentRequest.requestType == CommandType.ADOBE_SET_SELECTED_MVPD) {
                sendAdobeCommand("setSelectedMVPD", contentRequest.extras);

            } else if (contentRequest.requestType == CommandType.JALVILIX_GET_MCP_FEED) {
                emitMcpFeeds(contentRequest.extras);
            }
        }
    }

    /**
     * Fetches each URL in the "urls" list one after another on this thread, so a slow URL holds up
     * later commands. Each successful fetch publishes its own MCP_FEED_READY event with the body
     * and URL, and a fetch that returns null is skipped with no event.
     */
    private void emitMcpFeeds(Bundle requestExtras) {
        ArrayList<String> mcpUrls = requestExtras.getStringArrayList("urls");
        for (String mcpUrl : mcpUrls) {
            String urlContents = HttpUtil.fetchText(mcpUrl, 3);
            if (urlContents != null) {
                Bundle emitterExtras = new Bundle();
                emitterExtras.putString("mcpFeed", urlContents);
                emitterExtras.putString("url", mcpUrl.toString());
                SdkInfo.publishSdkEvent(PlayerEvent.MCP_FEED_READY, "MCP Feed is ready", emitterExtras);
            }
        }
    }

    /**
     * Packs the command name and its optional extras under "command" and "commandExtra". The
     * extras are null for checkAuthN, login and logout.
     */
    private void sendAdobeCommand(String command, Bundle commandExtra) {
        Bundle extras = new Bundle();
        extras.putString("command", command);
        extras.putBundle("commandExtra", commandExtra);
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.HANDLE_ADOBE_COMMAND, extras);
    }
}
