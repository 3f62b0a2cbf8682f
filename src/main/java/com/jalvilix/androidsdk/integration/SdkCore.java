/*
 * Builds the SDK's player and download APIs, sets the process-wide HTTP user agent, and registers
 * the application listener, a JalvilixApiV2 instance and an AnalyticsManager into the listener,
 * handler and sink lists. queueEvent appends commands to eventQueue2, and the
 * PlaybackCommandRunner on a daemon request thread is handed this object. dispatchNextEvent sets
 * running and starts that thread once a player exists. handleEvent, notifySinks and dispatchError
 * each walk one list under its own lock. The live-stream failover paths in dispatchError and
 * tryFailover share failoverInProgress, failoverAttempts and lastErrorTime before restarting a
 * session through playerApi, and close stops the loop and swaps in empty lists.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.models.ContentRequest;
import com.jalvilix.androidsdk.integration.playback.DownloadApiImpl;
import com.jalvilix.androidsdk.integration.playback.PlaybackCommandRunner;
import com.jalvilix.androidsdk.integration.playback.PlayerApiImpl;
import com.jalvilix.androidsdk.loader.AnalyticsManager;
import com.jalvilix.androidsdk.api.v2.JalvilixApiV2;
import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.loader.PlayerEvents.CommandListener;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;

/**
 * Wires the app listener, JalvilixApiV2 and the analytics backend into three ordered lists. Each
 * list is offered an event in order, and the first entry that returns true stops propagation.
 */
public class SdkCore extends SdkInfo {

    /**
     * The log tag is the simple name of SdkInfo, not of this class, so log lines from here are
     * tagged SdkInfo.
     */
    private static final String TAG = SdkInfo.class.getSimpleName();

    /**
     * Every access in this class synchronizes on the list itself. After queueEvent adds a request,
     * the queue holds at most one entry equal to it by ContentRequest.equals.
     */
    public final LinkedList<ContentRequest> eventQueue2 = new LinkedList<>();

    //// Publishing: SDK app specific listeners for player event publishing
    public ArrayList<PlayerEventListener> listeners = new ArrayList<>();
    //// Event handling ////
    public ArrayList<CommandListener> eventHandlers = new ArrayList<>();
    //// Event sinks notification ////
    private ArrayList<EventListener> eventSinks = new ArrayList<>();

    /**
     * Created in the constructor but started only by dispatchNextEvent.
     */
    private Thread requestThread;

    /**
     * Set true just before the request thread starts and false in close. queueEvent refuses
     * commands while it is false, so nothing can be queued before a player exists.
     */
    public boolean running = false;
    /**
     * Milliseconds compared against now plus failoverResetInterval. At -1, any interval shorter
     * than the current clock value already counts as expired, so the failover code treats every
     * error as coming after a reset.
     */
    public long lastErrorTime = -1;
    /**
     * Incremented on each tryFailover call. It returns to 1 when the reset interval has expired or
     * once it has exceeded maxFailoverRetries.
     */
    private int failoverAttempts = 1;
    /**
     * Flipped on each unhandled live error or failover attempt, and forced to false when the
     * failover channel is chosen.
     */
    public boolean failoverInProgress = false;

    // Integration instance
    public AnalyticsManager mediaBackend;

    /**
     * One monitor per list, so walking the sinks does not block a walk of the handlers or the
     * listeners.
     */
    private final Object sinkLock = new Object();
    private final Object handlerLock = new Object();
    private final Object listenerLock = new Object();

    public SdkCore(Context context, PlayerEventListener listener, EventListener eventListener) {
        // Static, so each new SdkCore overwrites the user agent for the whole process. The value
        // ends with a space after the closing parenthesis.
        HttpUtil.defaultUserAgent = "ANVSDK Android/" + getVersion()
                + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL +
                ") ";
        // playerApi and downloadApi are fields inherited from SdkInfo. The rest of this class
        // reaches the player only through playerApi.getPlayer().
        this.playerApi = new PlayerApiImpl(this);
        this.downloadApi = new DownloadApiImpl(context);

        // Replaces SdkInfo's shared static executor with a two-thread pool each time an SdkCore is
        // built.
        SdkInfo.executor = Executors.newFixedThreadPool(2);

        // The runner gets this object. As a daemon, the thread does not keep the process alive,
        // and it is not started here.
        PlaybackCommandRunner runner = new PlaybackCommandRunner(this);
        requestThread = new Thread(runner);
        requestThread.setName("JalvilixSDK Request Handler");
        requestThread.setDaemon(true);

        //// Setup event listeners
        listeners.add(listener); //// Add listener from application
        // Sink order is the application listener, then JalvilixApiV2, then mediaBackend. An earlier
        // sink that returns true hides the event from later ones.
        eventSinks.add(eventListener);

        //// Setup event handlers
        JalvilixApiV2 jalvilixApiV2 = JalvilixApiV2.create(context);
        //// >>> JalvilixSDK interactions
        eventHandlers.add(jalvilixApiV2);
        eventSinks.add(jalvilixApiV2);
        // <<<<

        //// Setup your own Backend integration ////
        mediaBackend = new AnalyticsManager(context);
        // mediaBackend is added last to all three lists, so it sees an event only when every
        // earlier entry returned false.
        listeners.add(mediaBackend);
        eventHandlers.add(mediaBackend);
        eventSinks.add(mediaBackend);

        // Starts the loop now only when a player already exists. Otherwise running stays false and
        // queueEvent rejects commands until dispatchNextEvent is called again.
        dispatchNextEvent();
    }

    /**
     * Returns early if the loop is already running or if there is no player yet. Otherwise it
     * starts the request thread and publishes SDK_READY.
     */
    public void dispatchNextEvent() {
        if (running) {
            return;
        }

        if (playerApi.getPlayer() == null) {
            return;
        }

        //// START the request dispatch loop ///////
        running = true;
        // running is set before start, so a repeated call cannot start the same Thread twice,
        // which would throw IllegalThreadStateException.
        requestThread.start();

        //// SDK is ready. We are starting the requestThread
        Bundle bundle = new Bundle();
        SdkInfo.publishSdkEvent(PlayerEvent.SDK_READY, "JalvilixSDK is ready.", bundle);
    }

    /**
     * Teardown order: stop accepting commands, empty the queue, wait briefly for the request
     * thread, then close the player, the analytics backend and downloads. Finally every registered
     * listener, handler and sink is dropped. It always returns true.
     */
    @Override
    public boolean close() {
        Logger.logDebug(TAG, "JalvilixSDK::close:");
        //// Stop the event dispatch loop ////
        running = false;
        //// Clear the event queue ////
        synchronized (eventQueue2) {
            eventQueue2.clear();
        }
        // The wait is bounded to 10 ms. An InterruptedException is swallowed and teardown
        // continues.
        try {
            //// Wait briefly for the request thread ////
            this.requestThread.join(10);
        } catch (InterruptedException ie) {
        }
        //// Close current playback session ////
        if (playerApi.getPlayer() != null) {
            playerApi.getPlayer().close();
        }
        //// Close/Disconnect the CloudMedia analytics cycle ///////////
        if (mediaBackend != null) {
            mediaBackend.close();
            // Nulled so that a second close skips the backend.
            mediaBackend = null;
        }

        downloadApi.release();

        //// Clean event Listeners
        this.listeners = new ArrayList<>();
        // Fresh lists are assigned instead of calling clear(), so a loop already iterating under a
        // lock keeps walking its old list.
        this.eventHandlers = new ArrayList<>();
        this.eventSinks = new ArrayList<>();

        if (player != null) player = null;

        return true;
    }

    /**
     * For four event kinds, the SDK's own action runs first, then the event is offered to
     * eventHandlers in order. A null extras becomes an empty Bundle. EVENT_NEW_EVENT returns false
     * early when metadataFetchEnabled is off. The go-live and restart requests return false
     * without reaching the handlers when there is no player, no start item, or a VOD item.
     */
    public boolean handleEvent(AdEvent2 eventName, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        if (eventName == AdEvent2.EVENT_NEW_EVENT) {
            //// Check first if the Media Backend has been disabled in the configuration ////
            if (JalvilixConfig.getInstance().adSettings.metadataFetchEnabled) {
                Bundle metadataExtras = new Bundle();
                metadataExtras.putString("id", extras.getString("id"));
                // channelId is copied from the start item's upload_id extra, so this path needs a
                // player and a start item.
                metadataExtras.putString("channelId", playerApi.getPlayer().getStartItem().getExtras().getString("upload_id"));
                metadataExtras.putString("type", extras.getString("type"));
                // queueEvent returns false when the loop is not running. That result is ignored
                // here, and handling continues to the handler list.
                queueEvent(PlaybackCommandRunner.CommandType.HANDLE_NEW_EVENT, metadataExtras, null);
            } else {
                Logger.logDebug(TAG, "Fetching metadata from Cloud Media backend disabled.");
                return false;
            }
        } else if (eventName == AdEvent2.REQUEST_GO_LIVE) {
            if (playerApi.getPlayer() == null) {
                Logger.logError(TAG, "Player is not initialized");
                return false;
            }

            Playable currentPlayable = playerApi.getPlayer().getStartItem();
            // Live only: a missing start item or a VOD item makes the request a no-op that returns
            // false.
            if (currentPlayable == null || currentPlayable.isVod()) {
                return false;
            }
            //// Restarting playback session for URL type is not supported; the request is ignored
            if (playerApi.getVideoType() != VideoType.VIDEO_TYPE_URL) {
                //// We are restarting the session by fetching the latest config for the current channelId
                PlaybackOptions config = currentPlayable.getConfig();
                // Seek position and event id come from the item's extras, defaulting to 0 and an
                // empty string. This branch sets loaded=true, while the restart branch below sets
                // loaded=false.
                config.videoInfo.startFromInSec = currentPlayable.getExtras().getLong("seekTo", 0);
                config.videoInfo.startFromEventId = currentPlayable.getExtras().getString("seekToEventId", "");
                config.ready = false;
                config.loaded = true;
                String mcpId = currentPlayable.getExtras().getString("upload_id");
                // The session restarts with the upload_id as an MCP video. For a URL video nothing
                // is restarted, but the handlers are still consulted.
                playerApi.startSession(mcpId, VideoType.VIDEO_TYPE_MCP, config);
            }

        } else if (eventName == AdEvent2.REQUEST_RESTART_VIDEO_SESSION) {
            if (playerApi.getPlayer() == null) {
                Logger.logError(TAG, "Player is not initialized");
                return false;
            }

            Playable currentPlayable = playerApi.getPlayer().getStartItem();
            if (currentPlayable == null || currentPlayable.isVod()) {
                return false;
            }
            // URL videos are not restarted here. The player listeners get REQUEST_SESSION_RESTART
            // with reason sessionRestartRequest instead.
            if (playerApi.getVideoType() == VideoType.VIDEO_TYPE_URL) {
                Bundle bundle = new Bundle();
                bundle.putString("reason", "sessionRestartRequest");
                SdkInfo.publishPlayerEvent(PlaybackEvent.REQUEST_SESSION_RESTART, bundle);
            } else {
                //// We are restarting the session by fetching the latest config for the current channelId
                PlaybackOptions config = currentPlayable.getConfig();
                config.videoInfo.startFromInSec = currentPlayable.getExtras().getLong("seekTo", 0);
                config.videoInfo.startFromEventId = currentPlayable.getExtras().getString("seekToEventId", "");
                config.ready = false;
                config.loaded = false;
                String mcpId = null;
                mcpId = currentPlayable.getExtras().getString("upload_id");
                playerApi.startSession(mcpId, VideoType.VIDEO_TYPE_MCP, config);
            }

        } else if (eventName == AdEvent2.REQUEST_VIDEO_FAILOVER) {
            // A failed failover is turned into VIDEO_PLAYBACK_ERROR with canRetry=false, which
            // dispatchError first offers to the player and its own failover logic.
            boolean handled = tryFailover();
            if (!handled) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("canRetry", false);
                dispatchError(PlaybackEvent.VIDEO_PLAYBACK_ERROR, bundle);
            }
        }

        // Handlers run even after a branch above has acted. The first handler that returns true
        // ends the walk and makes this method return true.
        synchronized (handlerLock) {
            for (CommandListener handler : eventHandlers) {
                boolean handled = handler.handleEvent(eventName, extras);
                if (handled) {
                    Logger.logDebug(TAG, handler.getClass() + " handled event: " + eventName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether any sink claimed the event. dispatchError uses this answer for
     * VIDEO_FAILOVER_SUCCESS to decide whether the SDK switches channels itself.
     */
    public boolean notifySinks(PlayerEvent eventName, String message, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        synchronized (sinkLock) {
            for (EventListener listener : eventSinks) {
                boolean handled = listener.onEvent(eventName, message, extras);
                if (handled) {
                    Logger.logDebug(TAG, listener.getClass() + " handled event: " + eventName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Routes errors in three stages. The player sees VIDEO_PLAYBACK_ERROR first. If it declines
     * and the start item is live, the SDK may restart on the same or the failover channel.
     * Otherwise the error goes to listeners in order, with the application first and mediaBackend
     * last.
     */
    public boolean dispatchError(PlaybackEvent eventName, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        //// First let the playback handle error cases, the origin of the error
        //// e.g. player and others
        if (eventName == PlaybackEvent.VIDEO_PLAYBACK_ERROR && playerApi.getPlayer() != null) {
            boolean result = playerApi.getPlayer().onPlayerEvent(eventName, extras);
            if (result) {
                Logger.logDebug(TAG, playerApi.getPlayer().getClass() + " handled event: " + eventName);
                return true;
            } else {    //// Revert to failover ////
                Playable playable = null;
                // A RuntimeException from getStartItem returns false before any listener sees the
                // error.
                try {
                    playable = playerApi.getPlayer().getStartItem();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    Logger.logError(TAG, "Error trying to find content playable");
                    return false;
                }

                if (playable != null && !playable.isVod()) {
                    // With no channel switch in between, consecutive unhandled live errors leave
                    // this alternating between true and false.
                    failoverInProgress = !failoverInProgress;
                    // Expired when lastErrorTime plus failoverResetInterval is before now. For
                    // example, lastErrorTime 1000 with interval 30000 expires once the clock
                    // passes 31000. While not expired, the failover channel replaces mcpId.
                    boolean resetSuggestedExpired = (lastErrorTime + JalvilixConfig.getInstance().adSettings.failoverResetInterval) < System.currentTimeMillis();
                    // The item's own mcpId is the default target, used as a plain retry when the
                    // interval has expired.
                    String mcpId = playable.getExtras().getString("mcpId");
                    if (!resetSuggestedExpired) {
                        if (playable.getExtras().getString("mcpFailoverChannel") == null) {
                            //// No failover channel available ////
                            notifySinks(PlayerEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                            // Clearing mcpId skips the restart, so the error falls through to the
                            // listeners.
                            mcpId = null;
                        } else {
                            //// Play the failover channel ////
                            failoverInProgress = false;
                            mcpId = playable.getExtras().getString("mcpFailoverChannel");
                            Bundle extras2 = new Bundle();
                            extras2.putString("failoverchannel", mcpId);
                            // If any sink returns true for VIDEO_FAILOVER_SUCCESS, that sink takes
                            // over the switch. mcpId is then cleared, so the SDK does not restart
                            // itself and the listeners are consulted.
                            boolean proceed = notifySinks(PlayerEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + mcpId, extras2);
                            if (proceed) {
                                mcpId = null;
                            }
                        }
                    }

                    //// Restarting playback session for URL type is not supported
                    if (mcpId != null && !mcpId.isEmpty() && playerApi.getVideoType() != VideoType.VIDEO_TYPE_URL) {
                        //// We are restarting the session by fetching the latest config for the current channelId
                        PlaybackOptions config = playable.getConfig();
                        config.videoInfo.startFromInSec = playable.getExtras().getLong("seekTo", 0);
                        config.videoInfo.startFromEventId = playable.getExtras().getString("seekToEventId", "");
                        // A failover restart uses ready=true and loaded=false, unlike both session
                        // branches in handleEvent, which use ready=false.
                        config.ready = true;
                        config.loaded = false;
                        // True only when the interval expired and the toggle is now true. For
                        // example, this holds on the first unhandled error after a reset, when
                        // failoverInProgress moves from false to true.
                        boolean ignoreLastError = ((resetSuggestedExpired && failoverInProgress) ? true : false);
                        playerApi.startSessionWithAds(mcpId, VideoType.VIDEO_TYPE_MCP, config, ignoreLastError, null);
                        // A started restart counts as handled, so the listeners never see this
                        // error.
                        return true;
                    }
                }
            }

        }

        // Reached by errors other than playback errors and by unresolved playback errors. It
        // returns false if no listener claims the error.
        synchronized (listenerLock) {
            //// Propagate the error to the main App ////
            for (PlayerEventListener listener : listeners) {
                if (listener.onPlayerEvent(eventName, extras)) {
                    Logger.logDebug(TAG, listener.getClass() + " handled event: " + eventName);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false without queuing when the loop is not running. Otherwise queued requests equal
     * to the new one are removed and it is appended at the tail, so a repeated command moves to
     * the back instead of running twice.
     */
    public boolean queueEvent(PlaybackCommandRunner.CommandType command, Bundle params, Object data) {
        if (!running) {
            return false;
        }
        ContentRequest cr = new ContentRequest(command, params, data);
        boolean result = false;
        synchronized (eventQueue2) {
            // List.remove(Object) drops only the first match, hence the loop until no equal entry
            // remains.
            if (eventQueue2.contains(cr)) {
                //// Remove previous SAME type command request ////
                do {
                    eventQueue2.remove(cr);
                } while (eventQueue2.contains(cr));
            }
            eventQueue2.add(cr);
            result = true;
        }
        return result;
    }

    /**
     * Below maxFailoverRetries it restarts the same mcpId. Once the attempt count exceeds that
     * limit, it switches to mcpFailoverChannel and notifies sinks of success or failure. It
     * returns true only when a session restart was started. A lookup error, a non-live item, a
     * missing channel, an empty id or a URL video gives false.
     */
    public boolean tryFailover() {
        Logger.logDebug(TAG, "Trying fail over flow....");
        Playable playable = null;
        try {
            playable = playerApi.getPlayer().getStartItem();
        } catch (RuntimeException re) {
            re.printStackTrace();
            Logger.logError(TAG, "Error trying to find content playable");
            return false;
        }

        if (playable != null && !playable.isVod()) {
            String mcpId = playable.getExtras().getString("mcpId");
            failoverInProgress = !failoverInProgress;
            failoverAttempts++;
            // An expired interval resets the count to 1 after the increment, so an error long
            // after the previous one starts counting again.
            boolean reset = (lastErrorTime + JalvilixConfig.getInstance().adSettings.failoverResetInterval) < System.currentTimeMillis();
            if (reset) {
                failoverAttempts = 1;
            }
            // With maxFailoverRetries 3 and no reset, the count goes 2, 3, 4. At 4 the channel
            // switch happens and the count returns to 1.
            boolean doFailover = failoverAttempts > JalvilixConfig.getInstance().adSettings.maxFailoverRetries;
            if (doFailover) {
                failoverAttempts = 1;
            }
            if (doFailover) {
                mcpId = playable.getExtras().getString("mcpFailoverChannel");
                if (mcpId == null) {
                    Logger.logDebug(TAG, "There is no failover channel. We have run out of options!");
                    //// No failover channel available ////
                    notifySinks(PlayerEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                    mcpId = null;
                } else {
                    //// Play the failover channel ////
                    failoverInProgress = false;
                    Logger.logDebug(TAG, "Found fail over channel. We will try to play " + mcpId);
                    Bundle extras = new Bundle();
                    extras.putString("failoverchannel", mcpId);
                    // Unlike dispatchError, the sinks' answer is ignored here, and the SDK
                    // switches channels regardless.
                    notifySinks(PlayerEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + mcpId, extras);
                }
            }
            //// Restarting playback session for URL type is not supported
            if (mcpId != null && !mcpId.isEmpty() && playerApi.getVideoType() != VideoType.VIDEO_TYPE_URL) {
                //// We are restarting the session by fetching the latest config for the current channelId
                PlaybackOptions config = playable.getConfig();
                config.videoInfo.startFromInSec = playable.getExtras().getLong("seekTo", 0);
                config.videoInfo.startFromEventId = playable.getExtras().getString("seekToEventId", "");
                config.ready = true;
                config.loaded = false;
                // failoverInProgress is passed as the fourth argument. It is false after a channel
                // switch and alternates on plain retries.
                playerApi.startSessionWithAds(mcpId, VideoType.VIDEO_TYPE_MCP, config, failoverInProgress, null);
                return true;
            } else {
                Logger.logDebug(TAG, "Not successful in failing over. . .");
            }
        } else {
            Logger.logError(TAG, "This fail over flow is for Live stream only. Fail over unsuccessful. . .");
        }

       return false;
    }

}
