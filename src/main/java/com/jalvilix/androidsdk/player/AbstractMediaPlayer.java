/*
 * Abstract base for media player back ends: subclasses supply loading, seeking, volume, position
 * and status queries, while the base holds the playback fields they share and runs a background
 * polling thread. startPeriodicEvents starts a thread that calls onPeriodicUpdate about every 200
 * ms until the component is closed. close waits briefly for that thread before marking the
 * component closed. reset clears the shared fields and returns the status to Idle, but does
 * nothing once closed.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.exoplayer2.source.ads.j;
import com.google.android.exoplayer2.u2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AbstractMediaPlayer extends PlayerComponent {
    private static final String LOG_TAG = "d0";
    public enum PlayerStatus {
        Idle,
        Ready,
        Playing,
        Paused,
    }

    /**
     * Playback status, kept apart from the inherited state field, which only tracks the
     * READY/CLOSED lifecycle.
     */
    protected AbstractMediaPlayer.PlayerStatus state2 = AbstractMediaPlayer.PlayerStatus.Idle;
    /**
     * Weak references do not keep listeners alive, so callers must hold their own reference, and
     * get() may return null once a listener is collected.
     */
    protected WeakReference<j> adsListener;
    protected WeakReference<com.google.android.exoplayer2.ui.j> uiListener;
    protected int sequence = 0;
    protected boolean muted = false;
    protected boolean started;
    protected boolean prepared;
    protected int retryCount = 0;
    protected float playbackSpeed = 1.0f;
    protected Thread playerThread;

    protected List<String> pendingEvents = new ArrayList<String>();

    public abstract boolean loadItem (Playable item);
    public abstract boolean seekTo (long positionMillis);
    public abstract boolean setVolume (float value);

    public abstract long getDuration();
    public abstract long getPosition();

    public abstract JSONObject getMetadata();

    public abstract boolean hasMedia();

    public abstract boolean hasFinished();

    public abstract void onPeriodicUpdate();
    public abstract boolean isReady();
    public abstract boolean isBuffering();
    public abstract boolean isEnded();
    public abstract boolean isFailed();

    /**
     * Each call starts a new thread and replaces the reference in playerThread.
     */
    protected void startPeriodicEvents () {
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                long sample = 0;
                long pollInterval = 200;
                while (!isClosed()) {
                    try {
                        // The sleep comes first, so the first update runs about 200 ms after
                        // start; an interrupt is swallowed and the loop goes on.
                        Thread.sleep(pollInterval);
                    }
                    catch (InterruptedException ex) {
                        //NOOP
                    }
                    // Checked again after the sleep so that no update runs for a component closed
                    // while the thread slept.
                    if (isClosed()) {
                        Logger.logDebug(LOG_TAG, "Stopping periodic event handler.");
                        break;
                    }
                    if (state2 == AbstractMediaPlayer.PlayerStatus.Idle) {
                        // The counter only advances while Idle and logs when it is a multiple of
                        // 100, so at 200 ms per pass an idle player logs about every 20 s;
                        // onPeriodicUpdate still runs in Idle.
                        if ((sample++ % 100) == 0L)
                            Logger.logDebug(LOG_TAG, "Waiting in state: " + state2);
                    }
                    onPeriodicUpdate();
                }
                Logger.logDebug(LOG_TAG, "Stopped periodic event handler.");
            }
        };
        playerThread = new Thread(thread);
        playerThread.setName("MediaPlayerAbstraction");
        playerThread.start();
    }

    public abstract void setPlaybackRate(float rate);
    public abstract int findTrack (String trackId);


    protected AbstractMediaPlayer.PlayerStatus getState() {
        return state2;
    }

    public boolean isMuted () { return muted; }

    @Override
    protected void close () {
        // CLOSED is only set after this join, so the loop is still running during the wait; the
        // join gives up after 10 ms, and the thread ends at its next check after super.close().
        try {
            if (playerThread != null)
                playerThread.join(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.close();
    }

    @Override
    public void reset() {
        // After close, reset only logs an error and leaves every field as it is.
        if (isClosed()) {
            Logger.logError(LOG_TAG, this.getClass() + " is called after being closed.");
            return;
        }
        started = false;
        prepared = false;
        retryCount = 0;
        sequence = 0;
        pendingEvents.clear();
        setState(PlayerStatus.Idle, "resetComponent()");
    }

    /**
     * Empty default; subclasses may override it to receive playback info for an item.
     */
    public void onPlaybackInfo (u2 playbackInfo, Playable item) {

    }

    /**
     * Every status change goes through here so that the old status, the new status and the reason
     * are logged.
     */
    protected void setState(PlayerStatus newState, String reason) {
        Logger.logDebug(LOG_TAG,"Set state: " + state2 + " -> " + newState + "\t " + reason );
        state2 = newState;
    }

    public void setAdsListener(j listener) {
        adsListener = new WeakReference<>(listener);
    }

    public void setUiListener(com.google.android.exoplayer2.ui.j listener) {
        uiListener = new WeakReference<>(listener);
    }

    public void setMuted (boolean value) { muted = value; }

}
