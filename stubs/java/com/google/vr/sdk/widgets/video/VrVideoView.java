// Stand-in for Google VR's VrVideoView (com.google.vr.sdk.widgets.video), a 360° video renderer
// that is not rebuilt: it draws and decodes nothing. loadVideo reports onLoadSuccess on the main
// looper (onLoadError for a URI with no scheme); after playVideo the position moves with the clock
// and onNewFrame comes every frame (40 ms). As nothing is decoded, the media's length is read from
// the URI's `duration` query parameter (seconds, as for the ExoPlayer stand-in): without it the
// duration is unknown (-1) and playback never completes; with it onCompletion comes at its end.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.io.IOException;

public class VrVideoView extends View {
  private static final long FRAME_MS = 40;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable frameTick = this::onFrame;
  private volatile VrVideoEventListener eventListener = new VrVideoEventListener();
  private int loadCount;
  private boolean loaded;
  private boolean playing;
  private float volume = 1f;
  private long durationMs = -1;
  private long positionMs;
  private long positionSetAt;

  public VrVideoView(Context context) {
    super(context);
  }

  public static class Options {
    public static final int FORMAT_DEFAULT = 1;
    public static final int FORMAT_HLS = 2;

    public int inputFormat = FORMAT_DEFAULT;
  }

  public void setInfoButtonEnabled(boolean enabled) {}

  public void setEventListener(VrVideoEventListener listener) {
    eventListener = listener != null ? listener : new VrVideoEventListener();
  }

  public synchronized void loadVideo(Uri uri, Options options) throws IOException {
    if (uri == null) {
      throw new IOException("No video URI");
    }
    handler.removeCallbacks(frameTick);
    final int load = ++loadCount;
    loaded = false;
    playing = false;
    setPosition(0);
    final boolean playable = uri.getScheme() != null;
    final long length = playable ? parseDuration(uri) : -1;
    handler.post(() -> {
      synchronized (this) {
        if (load != loadCount) {
          return;
        }
        loaded = playable;
        durationMs = length;
      }
      if (playable) {
        eventListener.onLoadSuccess();
      } else {
        eventListener.onLoadError("Cannot open " + uri);
      }
    });
  }

  public synchronized void playVideo() {
    if (loaded && !playing) {
      setPosition(positionMs);
      playing = true;
      handler.postDelayed(frameTick, FRAME_MS);
    }
  }

  public synchronized void pauseVideo() {
    if (playing) {
      setPosition(getCurrentPosition());
      playing = false;
      handler.removeCallbacks(frameTick);
    }
  }

  public synchronized void seekTo(long position) {
    if (loaded) {
      long target = Math.max(0, position);
      setPosition(durationMs >= 0 ? Math.min(target, durationMs) : target);
    }
  }

  public synchronized void setVolume(float volume) {
    this.volume = volume;
  }

  public synchronized float getVolume() {
    return volume;
  }

  public synchronized long getDuration() {
    return loaded ? durationMs : -1;
  }

  public synchronized long getCurrentPosition() {
    if (!loaded) {
      return -1;
    }
    long position = playing ? positionMs + SystemClock.uptimeMillis() - positionSetAt : positionMs;
    return durationMs >= 0 ? Math.min(position, durationMs) : position;
  }

  private static long parseDuration(Uri uri) {
    String value = uri.isHierarchical() ? uri.getQueryParameter("duration") : null;
    try {
      return value != null ? Math.max(0, (long) (Double.parseDouble(value) * 1000)) : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private void setPosition(long position) {
    positionMs = position;
    positionSetAt = SystemClock.uptimeMillis();
  }

  private void onFrame() {
    boolean completed;
    synchronized (this) {
      if (!playing) {
        return;
      }
      completed = durationMs >= 0 && getCurrentPosition() >= durationMs;
      if (completed) {
        setPosition(durationMs);
        playing = false;
      } else {
        handler.postDelayed(frameTick, FRAME_MS);
      }
    }
    eventListener.onNewFrame();
    if (completed) {
      eventListener.onCompletion();
    }
  }
}
