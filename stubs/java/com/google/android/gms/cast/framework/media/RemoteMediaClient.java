// Stand-in for the Google Cast framework's RemoteMediaClient: the media player of a device that is
// not rebuilt. It plays nothing: it keeps what it was told (media, play/pause, position, volume,
// mute, rate, active tracks), moves the position with the clock while playing, and reports status
// to its callbacks and progress to its listeners on the main looper. The stream duration is
// unknown (-1): nothing is decoded.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaTrack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Callback> callbacks = new ArrayList<>();
  private final Map<ProgressListener, Long> progressListeners = new LinkedHashMap<>();
  private final Runnable progressTick = this::reportProgress;

  private MediaInfo mediaInfo;
  private boolean playing;
  private boolean muted;
  private double volume = 1.0;
  private double playbackRate = 1.0;
  private long[] activeTrackIds = new long[0];
  private long positionMs;
  private long positionSetAt;

  public RemoteMediaClient() {}

  public abstract static class Callback {
    public void onStatusUpdated() {}
  }

  public interface ProgressListener {
    default void onProgressUpdated(long progressMs, long durationMs) {}
  }

  public synchronized void registerCallback(Callback callback) {
    callbacks.add(callback);
  }

  public synchronized void addProgressListener(ProgressListener listener, long updateIntervalMs) {
    progressListeners.put(listener, updateIntervalMs);
    scheduleProgress();
  }

  public synchronized void removeProgressListener(ProgressListener listener) {
    progressListeners.remove(listener);
    scheduleProgress();
  }

  public synchronized void load(MediaInfo info, MediaLoadOptions options) {
    mediaInfo = info;
    activeTrackIds = new long[0];
    setPosition(options != null ? Math.max(0, options.getPlayPosition()) : 0);
    playing = info != null && (options == null || options.getAutoplay());
    statusChanged();
  }

  public synchronized void play() {
    if (mediaInfo != null && !playing) {
      setPosition(getApproximateStreamPosition());
      playing = true;
      statusChanged();
    }
  }

  public synchronized void pause() {
    if (playing) {
      setPosition(getApproximateStreamPosition());
      playing = false;
      statusChanged();
    }
  }

  public synchronized void stop() {
    mediaInfo = null;
    playing = false;
    setPosition(0);
    statusChanged();
  }

  public synchronized void seek(MediaSeekOptions options) {
    if (mediaInfo != null) {
      setPosition(Math.max(0, options.getPosition()));
      statusChanged();
    }
  }

  public synchronized void setStreamMute(boolean mute) {
    muted = mute;
    statusChanged();
  }

  public synchronized void setStreamVolume(double level) {
    volume = level;
    statusChanged();
  }

  public synchronized void setPlaybackRate(double rate) {
    setPosition(getApproximateStreamPosition());
    playbackRate = rate;
    statusChanged();
  }

  public synchronized void setActiveMediaTracks(long[] trackIds) {
    activeTrackIds = trackIds.clone();
    statusChanged();
  }

  /** Host side: the receiver found these tracks in the loaded media. */
  public synchronized void reportMediaTracks(MediaTrack... tracks) {
    if (mediaInfo != null) {
      mediaInfo.setMediaTracks(new ArrayList<>(Arrays.asList(tracks)));
      statusChanged();
    }
  }

  public synchronized MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  public synchronized long getApproximateStreamPosition() {
    if (!playing) {
      return positionMs;
    }
    return positionMs + (long) ((SystemClock.uptimeMillis() - positionSetAt) * playbackRate);
  }

  public synchronized long getStreamDuration() {
    return -1;
  }

  public synchronized boolean isPlaying() {
    return playing;
  }

  public synchronized boolean isMuted() {
    return muted;
  }

  public synchronized double getStreamVolume() {
    return volume;
  }

  public synchronized double getPlaybackRate() {
    return playbackRate;
  }

  public synchronized long[] getActiveTrackIds() {
    return activeTrackIds.clone();
  }

  private void setPosition(long position) {
    positionMs = position;
    positionSetAt = SystemClock.uptimeMillis();
  }

  private void statusChanged() {
    final List<Callback> due = new ArrayList<>(callbacks);
    handler.post(() -> {
      for (Callback callback : due) {
        callback.onStatusUpdated();
      }
    });
    scheduleProgress();
  }

  private void scheduleProgress() {
    handler.removeCallbacks(progressTick);
    if (playing && !progressListeners.isEmpty()) {
      handler.postDelayed(progressTick, interval());
    }
  }

  private synchronized long interval() {
    long min = Long.MAX_VALUE;
    for (long period : progressListeners.values()) {
      min = Math.min(min, period);
    }
    return Math.max(1, min);
  }

  private void reportProgress() {
    final List<ProgressListener> due;
    final long position;
    final long duration;
    synchronized (this) {
      due = new ArrayList<>(progressListeners.keySet());
      position = getApproximateStreamPosition();
      duration = getStreamDuration();
    }
    for (ProgressListener listener : due) {
      listener.onProgressUpdated(position, duration);
    }
    synchronized (this) {
      if (playing && !progressListeners.isEmpty()) {
        handler.postDelayed(progressTick, interval());
      }
    }
  }
}
