/*
 * Plays a video in a VR video widget and reports its life cycle through SdkInfo events. loadItem
 * hands the stream to the widget and leaves the player Idle, the widget's load callback moves it
 * to Ready, isBuffering starts the video, and the periodic tick promotes it to Playing once the
 * position reaches 40. The status lives in the inherited state2 field, and the synchronized calls
 * and the load, error and completion callbacks all lock the player instance, so they never
 * interleave. Each tick also watches the position for buffering and stalls, and a seek asked for
 * before Ready waits in pendingSeek.
 */
package com.jalvilix.androidsdk.player;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.Logger;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONObject;

public class VrVideoPlayer extends AbstractMediaPlayer {
    private static final String TAG = "z";
    private VrVideoView videoView;
    private com.jalvilix.androidsdk.player.playlist.Playable playlistItem;
    /**
     * Seek target in ms waiting to be applied, -1 when there is none; while it is set, the tick
     * does not promote Ready to Playing.
     */
    private long pendingSeek = -1;
    /**
     * Position from the previous usable tick; while it is 0, a tick only records the new position
     * and compares nothing.
     */
    private long lastPosition;

    /**
     * Hides the widget's info button, routes its callbacks to VrEventListener and starts the
     * inherited periodic events.
     */
    public VrVideoPlayer(VrVideoView videoView) {
        this.videoView = videoView;
        this.videoView.setInfoButtonEnabled(false);
        this.videoView.setEventListener(new VrEventListener());
        this.startPeriodicEvents();
    }

    /**
     * Reports an error at most once, because the inherited started flag latches on the first call
     * and later calls only log. The video is paused and the player goes Idle before
     * VIDEO_PLAYBACK_ERROR is published with the code as err_what, -1 as err_extra and canRetry
     * true. Load errors pass -1 and stalls pass -4.
     */
    private void fireError(String message, int whatError) {
        if (started) {
            Logger.logError(TAG, "Ignoring error as we are already in error state!");
            return;
        }
        started = true;
        if (videoView != null) {
            videoView.pauseVideo();
        }

        setState(PlayerStatus.Idle, "fireError()");
        Bundle params = new Bundle();
        params.putInt("err_what", whatError);
        params.putInt("err_extra", -1);
        params.putString("message", message);
        params.putBoolean("canRetry", true);
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYBACK_ERROR, params);
    }

    /**
     * Keeps the value in the inherited playbackSpeed field as well as applying it as the widget
     * volume, so isFailed can restore it after hasMedia mutes the widget.
     */
    @Override
    public synchronized boolean setVolume(float speed) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        playbackSpeed = speed;
        videoView.setVolume(speed);
        return true;
    }

    /**
     * Gives the widget's duration only with a view and an item present and the player Ready,
     * Playing or Paused; any other case returns 0.
     */
    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return 0;
        }
        if (videoView == null || playlistItem == null) {
            return 0;
        }
        if (EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused).contains(state2)) {
            return videoView.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Idle covers loading, stopped, ended and failed, so all of these report position 0.
     */
    @Override
    public synchronized long getPosition() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return 0;
        }

        if (state2 == PlayerStatus.Idle) {
            return 0;
        }

        return videoView.getCurrentPosition();
    }

    @Override
    public JSONObject getMetadata() {
        return new JSONObject();
    }

    @Override
    public int findTrack(String langStr) {
        return 0;
    }

    /**
     * Mutes the widget without changing playbackSpeed; returns true unless closed.
     */
    @Override
    public synchronized boolean hasMedia() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        videoView.setVolume(0);
        return true;
    }

    /**
     * Pauses only from Playing, publishing VIDEO_PAUSED and an icon update; any other state logs
     * and returns false with the widget untouched.
     */
    @Override
    public synchronized boolean hasFinished() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        if (state2 == PlayerStatus.Playing) {
            videoView.pauseVideo();
            setState(PlayerStatus.Paused, "pause()");

            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PAUSED, null);
            SdkInfo.publishPluginEvent(AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.logError(TAG, "Pause video has failed for the current state: " + state2);
            return false;
        }
    }

    /**
     * Does three jobs per tick, in order: buffering detection with the inherited sequence counter
     * and prepared flag, stall detection with retryCount, then promotion to Playing or a playhead
     * report. Idle ticks and ticks where the widget reports -1 change nothing.
     */
    @Override
    public synchronized void onPeriodicUpdate() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return;
        }

        if (state2 == PlayerStatus.Idle) {
            return;
        }

        long nowPosition = videoView.getCurrentPosition();
        if (nowPosition == -1) {
            return;
        }
        if (lastPosition == 0) {
            lastPosition = nowPosition;
            sequence = 0;
        } else {
            // A tick that is Paused, shows movement, is already flagged as buffering, or is in
            // neither Playing nor Paused resets the counter; only a Playing tick with no movement
            // and no flag counts up.
            if (state2 == PlayerStatus.Paused || lastPosition != nowPosition || prepared
                    || (state2 != PlayerStatus.Playing && state2 != PlayerStatus.Paused)) {
                if (prepared && lastPosition != nowPosition) {
                    sequence = 0;
                    prepared = false;
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                } else {
                    sequence = 0;
                }
            } else {
                // Five such ticks in a row set the prepared flag and publish
                // VIDEO_BUFFERING_STARTED; the flag then holds the counter at 0 until movement
                // clears it and publishes VIDEO_BUFFERING_COMPLETED, so each event fires once per
                // episode.
                sequence++;
                if (sequence >= 5) {
                    prepared = true;
                    sequence = 0;
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            }
            // Unchanged position while Playing counts toward the stall limit; paused time does
            // not.
            if (state2 == PlayerStatus.Playing && lastPosition == nowPosition) {
                retryCount++;
                // The limit uses integer division: a stallTimeoutMs of 10000 gives 50, so the 51st
                // unchanged Playing tick since the last movement fires the error.
                if (retryCount > JalvilixConfig.getInstance().adSettings.stallTimeoutMs / 200) {
                    // we played too long without any progress, so fire error.
                    fireError("Stalled too long", -4);
                    return;
                }
            } else {
                // Only movement resets the count, so ticks counted before a pause still count
                // after it.
                if (lastPosition != nowPosition && retryCount > 0) {
                    Logger.logError(TAG, "Err count reset");
                    retryCount = 0;
                }
            }
            lastPosition = nowPosition;

        }

        // VIDEO_STARTED is therefore published when the widget has actually advanced, not when
        // isBuffering was called.
        if (state2 == PlayerStatus.Ready && nowPosition >= 40) {
            if (pendingSeek < 0) {
                setState(PlayerStatus.Playing, "start()");
                // The start is published as the other players publish theirs.
                Bundle started = new Bundle();
                started.putDouble("duration", videoView.getDuration());
                SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_STARTED, started);
                SdkInfo.publishPluginEvent(AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            }
        } else if (state2 == PlayerStatus.Playing) {
            // Playhead reports pause while the buffering flag is set; ts and position both carry
            // the widget position.
            if (!prepared) {
                Bundle params = new Bundle();
                params.putLong("ts", nowPosition);
                params.putLong("position", nowPosition);
                params.putLong("duration", videoView.getDuration());
                SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYHEAD, params);
            }
        }
    }

    /**
     * Resumes only from Paused, returning to Playing and publishing VIDEO_RESUMED and an icon
     * update; otherwise logs and returns false.
     */
    @Override
    public synchronized boolean isReady() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        if (state2 == PlayerStatus.Paused) {
            videoView.playVideo();
            setState(PlayerStatus.Playing, "resume()");
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_RESUMED, null);
            SdkInfo.publishPluginEvent(AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.logError(TAG, "Resume video has failed for the current state: " + state2);
            return false;
        }
    }

    /**
     * Starts the video only from Ready and leaves the state Ready for the tick to promote. A seek
     * stored by seekTo is applied right after play, with SHOW_BLACK_SCREEN published first, and
     * then cleared.
     */
    @Override
    public synchronized boolean isBuffering() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        if (state2 == PlayerStatus.Ready) {
            videoView.playVideo();

            if (pendingSeek != -1) {
                SdkInfo.publishPluginEvent(AdEvent2.SHOW_BLACK_SCREEN, new Bundle());
                videoView.seekTo(pendingSeek);
                pendingSeek = -1;
            }
            return true;
        } else {
            Logger.logError(TAG, "Start video has failed for the current state: " + state2);
            return false;
        }
    }

    /**
     * Stops from Ready, Playing or Paused. VIDEO_ENDED carries isStopped true here, which tells it
     * apart from onCompletion's end with no extras, and Idle makes a later completion callback
     * return early.
     */
    @Override
    public synchronized boolean isEnded() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        if (EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused).contains(state2)) {
            videoView.pauseVideo();
            setState(PlayerStatus.Idle, "stop()");
            Bundle extras = new Bundle();
            extras.putBoolean("isStopped", true);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_ENDED, extras);
            SdkInfo.publishPluginEvent(AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.logDebug(TAG, "Stop is ignored. Current state: " + state2);
            return false;
        }
    }

    /**
     * Reapplies the stored playbackSpeed as the widget volume, undoing hasMedia's mute; returns
     * true unless closed.
     */
    @Override
    public synchronized boolean isFailed() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        videoView.setVolume(playbackSpeed);
        return true;
    }

    @Override
    public synchronized void reset() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return;
        }
        // A seek still pending once an item was loaded belonged to that item; one requested since
        // the last reset is kept for the item about to load.
        if (playlistItem != null) {
            pendingSeek = -1;
        }
        playlistItem = null;
        super.reset();
    }

    @Override
    public void setPlaybackRate(float playbackRate) {
    }

    /**
     * The target is stored before the state check. In Ready, Playing or Paused it is applied at
     * once and cleared; otherwise, or if the widget throws IllegalStateException, the call returns
     * false but the target stays for isBuffering to apply.
     */
    @Override
    public synchronized boolean seekTo(long ms) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        pendingSeek = ms;
        try {
            if (EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused).contains(state2)) {
                videoView.seekTo(ms);

                pendingSeek = -1;
                return true;
            } else {
                Logger.logError(TAG, "Seek video has failed. state: " + state2);
                return false;
            }
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    /**
     * Resets, keeps the item and asks the widget to load its current URL, with the HLS input
     * format for M3U8 and default options otherwise. A null or NULL stream type, or an IOException
     * from the widget, returns false; true only means loading began.
     */
    @Override
    public synchronized boolean loadItem(com.jalvilix.androidsdk.player.playlist.Playable item) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }
        reset();
        playlistItem = item;
        String streamUrl = item.getCurrentUrl().toString();
        Playable.StreamType streamType = item.getStreamType();
        if (streamType == null || streamType == Playable.StreamType.NULL) {
            Logger.logError(TAG, "Unsupported video format at " + streamUrl);
            return false;
        }
        VrVideoView.Options options = new VrVideoView.Options();
        if (streamType == Playable.StreamType.M3U8) {
            options.inputFormat = VrVideoView.Options.FORMAT_HLS;
        }
        Uri movieUri = Uri.parse(streamUrl);
        Logger.logDebug(TAG, "lastRequestedPlayURL: " + streamUrl);
        try {
            videoView.loadVideo(movieUri, options);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Idle until the view reports the video loaded (onLoadSuccess).
        setState(PlayerStatus.Idle, "prepare()");
        return true;
    }

    /**
     * Listens for events from the VR Video widget.
     */
    private class VrEventListener extends VrVideoEventListener {
        /**
         * Called by video widget on the UI thread when it's done loading the video.
         */
        @Override
        public void onLoadSuccess() {
            synchronized (VrVideoPlayer.this) {
                // Only an open, Idle player moves to Ready; VIDEO_PREPARED is published after the
                // lock is released.
                if (isClosed() || state2 != PlayerStatus.Idle) {
                    return;
                }
                setState(PlayerStatus.Ready, "onLoadSuccess()");
            }
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PREPARED, null);
        }

        /**
         * Called by video widget on the UI thread on any asynchronous error.
         */
        @Override
        public void onLoadError(String errorMessage) {
            Logger.logError(TAG, "Error loading video: " + errorMessage);
            // Logged even when closed, but the error is raised only while open.
            synchronized (VrVideoPlayer.this) {
                if (isClosed()) {
                    return;
                }
                fireError(errorMessage, -1);
            }
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onDisplayModeChanged(int newDisplayMode) {

        }

        @Override
        public void onNewFrame() {
        }

        /**
         * Called when the end of a video was reached.
         */
        @Override
        public void onCompletion() {
            synchronized (VrVideoPlayer.this) {
                // After a stop or an error (Idle) the end is not reported again.
                if (isClosed() || state2 == PlayerStatus.Idle) {
                    return;
                }
                setState(PlayerStatus.Idle, "onCompletion()");
            }
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_ENDED, null);
            SdkInfo.publishPluginEvent(AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
        }
    }
}
