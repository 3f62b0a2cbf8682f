// Stand-in for ExoPlayer 2's ExoPlayer (j2) and ExoPlayer.Builder (j2.b), under the shrunk names
// the code calls: a renderer that plays no media. It keeps its media source, play-when-ready,
// volume, speed, position and listeners. prepare() loads the source on a thread of its own (see
// source.o0: a media item that can't be fetched is a source error, reported to onPlayerError,
// and the player goes idle); when loaded it reports the timeline, the tracks and READY, then,
// while playing, advances the position with the clock on the application looper (a tick every
// 200 ms), reaches ENDED at the duration (live media never ends), reports DASH event stream
// events and the media's timed ID3 frames as metadata when the position passes them, period
// changes as discontinuities, and, when the cues showing change, the subtitle cues of the text
// track the selector's parameters select (the text renderer's override, unless it is disabled;
// without an override no text track is selected). An
// ads media source first plays the ads its loader returned, each for its VAST duration,
// reporting their playback to the loader, then the content from the start.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import com.google.android.exoplayer2.analytics.q1;
import com.google.android.exoplayer2.audio.p;
import com.google.android.exoplayer2.source.ads.k;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.source.o0;
import com.google.android.exoplayer2.trackselection.t;
import com.google.android.exoplayer2.upstream.a0;
import com.google.android.exoplayer2.video.b0;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class j2 {
  private static final long TICK_MS = 200;
  private static final int IDLE = 1, BUFFERING = 2, READY = 3, ENDED = 4;
  private static final int[] RENDERER_TYPES = {2, 1, 3};
  private static final int TEXT_RENDERER = 2;

  public static final class b {
    private final Context context;
    private t trackSelector;
    private d2 loadControl;
    private o0.a mediaSourceFactory;

    public b(Context context) {
      this.context = context;
    }

    /** setTrackSelector */
    public b m(t value) {
      trackSelector = value;
      return this;
    }

    /** setLoadControl */
    public b j(d2 value) {
      loadControl = value;
      return this;
    }

    /** setMediaSourceFactory */
    public b l(o0.a value) {
      mediaSourceFactory = value;
      return this;
    }

    /** build */
    public j2 a() {
      return new j2(this);
    }
  }

  private final Context context;
  private final Handler handler;
  private final t trackSelector;
  private final o0.a mediaSourceFactory;
  private final List<g3.d> listeners = new CopyOnWriteArrayList<>();
  private final List<q1> analyticsListeners = new CopyOnWriteArrayList<>();
  private final Runnable tick = this::tick;

  private o0 source;
  private o0 media;
  private int state = IDLE;
  private boolean playWhenReady;
  private float volume = 1f;
  private float speed = 1f;
  private long positionMs;
  private long anchorMs;
  private w3 timeline = w3.EMPTY;
  private int periodIndex;
  private com.google.android.exoplayer2.source.ads.j adsLoader;
  private long[] ads = new long[0];
  private int adIndex = -1;
  private boolean adStarted;
  private int adQuartile;
  private long contentPositionMs;
  private List<com.google.android.exoplayer2.text.c> shownCues = new ArrayList<>();
  private int generation;
  private boolean released;
  private Surface surface;
  private p audioAttributes;

  j2(b builder) {
    context = builder.context;
    Looper looper = Looper.myLooper();
    handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    trackSelector = builder.trackSelector != null ? builder.trackSelector : new t(context, null);
    mediaSourceFactory = builder.mediaSourceFactory != null
        ? builder.mediaSourceFactory : new d0(new a0.a(context));
  }

  // region media

  /** setMediaSource */
  public void a(o0 mediaSource) {
    if (released) return;
    generation++;
    handler.removeCallbacks(tick);
    source = mediaSource;
    media = null;
    timeline = w3.EMPTY;
    ads = new long[0];
    adIndex = -1;
    positionMs = 0;
    shownCues = new ArrayList<>();
    anchorMs = now();
    setState(IDLE);
    for (g3.d listener : listeners) listener.U(timeline, 0);
  }

  /** setMediaItem */
  public void u(u2 mediaItem) {
    a(mediaSourceFactory.a(mediaItem));
  }

  /** prepare */
  public void j() {
    if (released || source == null || state != IDLE) return;
    setState(BUFFERING);
    int current = ++generation;
    o0 preparing = source;
    new Thread(() -> {
      IOException failure = null;
      try {
        preparing.prepareBlocking();
      } catch (IOException e) {
        failure = e;
      } catch (RuntimeException e) {
        failure = new IOException(e);
      }
      IOException error = failure;
      handler.post(() -> {
        if (current == generation && !released) onPrepared(preparing, error);
      });
    }, "ExoPlayer:Loader").start();
  }

  private void onPrepared(o0 prepared, IOException error) {
    o0 content = prepared instanceof k ? ((k) prepared).content : prepared;
    if (error != null) {
      boolean drm = error == content.drmError;
      if (drm) {
        for (q1 listener : analyticsListeners) listener.n(eventTime(), error);
      }
      h2 playbackError = new h2(0, drm ? "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED" : "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error);
      for (g3.d listener : listeners) listener.S(playbackError);
      setState(IDLE);
      return;
    }
    media = content;
    long[] periodStarts = {0};
    if (content.manifest instanceof com.google.android.exoplayer2.source.dash.manifest.c) {
      List<com.google.android.exoplayer2.source.dash.manifest.g> periods =
          ((com.google.android.exoplayer2.source.dash.manifest.c) content.manifest).periods;
      if (!periods.isEmpty()) {
        periodStarts = new long[periods.size()];
        for (int i = 0; i < periodStarts.length; i++) periodStarts[i] = periods.get(i).b;
      }
    }
    timeline = new w3(periodStarts);
    if (prepared instanceof k) {
      adsLoader = ((k) prepared).loader;
      ads = ((k) prepared).adDurationsMs;
    }
    contentPositionMs = positionMs;
    if (ads.length > 0) {
      adIndex = 0;
      adStarted = false;
      adQuartile = 0;
      positionMs = 0;
    }
    periodIndex = periodAt(contentPositionMs);
    trackSelector.onTracksMapped(new com.google.android.exoplayer2.trackselection.x.a(content.videoFormats, content.textFormats));
    for (g3.d listener : listeners) listener.U(timeline, 1);
    for (g3.d listener : listeners) listener.P(new x3());
    anchorMs = now();
    setState(READY);
    if (!content.videoFormats.isEmpty()) {
      for (q1 listener : analyticsListeners) listener.i0(eventTime(), content.videoFormats.get(0), null);
    }
    if (content.width > 0 && content.height > 0) {
      b0 size = new b0(content.width, content.height);
      for (q1 listener : analyticsListeners) listener.J(eventTime(), size);
    }
    schedule();
  }

  /** getCurrentManifest */
  public Object N() {
    return media == null ? null : media.manifest;
  }

  /** getCurrentTimeline */
  public w3 c0() {
    return timeline;
  }

  /** getCurrentPeriodIndex */
  public int y() {
    return adIndex >= 0 ? 0 : periodIndex;
  }

  /** isCurrentMediaItemLive */
  public boolean m0() {
    return media != null && media.live;
  }

  /** isPlayingAd */
  public boolean q() {
    return adIndex >= 0;
  }

  /** getRendererType */
  public int c(int rendererIndex) {
    return RENDERER_TYPES[rendererIndex];
  }

  /** setTrackSelectionParameters */
  public void P(t.d parameters) {
    trackSelector.setParameters(parameters);
  }

  // endregion

  // region playback

  /** setPlayWhenReady */
  public void m(boolean value) {
    if (released || value == playWhenReady) return;
    settle();
    playWhenReady = value;
    for (g3.d listener : listeners) listener.j0(value, 1);
    if (adIndex >= 0 && adStarted && state == READY && adsLoader != null) {
      adsLoader.onAdPlayback(adIndex, value ? com.google.android.exoplayer2.source.ads.j.AD_RESUMED : com.google.android.exoplayer2.source.ads.j.AD_PAUSED);
    }
    schedule();
  }

  public void play() {
    m(true);
  }

  public void pause() {
    m(false);
  }

  /** getPlayWhenReady */
  public boolean S() {
    return playWhenReady;
  }

  /** seekTo: within the content; during an ad it sets where the content starts afterwards. */
  public void k(long position) {
    if (released) return;
    if (adIndex >= 0) {
      contentPositionMs = Math.max(0, position);
      return;
    }
    settle();
    g3.e old = new g3.e(periodIndex, positionMs);
    positionMs = Math.max(0, media != null && !media.live ? Math.min(position, media.durationMs) : position);
    periodIndex = periodAt(positionMs);
    for (g3.d listener : listeners) listener.L(old, new g3.e(periodIndex, positionMs), 1);
    if (state == ENDED && positionMs < media.durationMs) setState(READY);
    schedule();
  }

  /** getCurrentPosition: in the ad while one plays. */
  public long o() {
    return currentPosition();
  }

  /** getDuration: of the ad while one plays. */
  public long x() {
    if (adIndex >= 0) return ads[adIndex];
    return media == null ? 0 : media.durationMs;
  }

  /** setPlaybackSpeed */
  public void I(float value) {
    settle();
    speed = value;
    f3 parameters = new f3(value);
    for (g3.d listener : listeners) listener.I(parameters);
    schedule();
  }

  /** setVolume */
  public void l(float value) {
    volume = value;
  }

  public float getVolume() {
    return volume;
  }

  public void stop() {
    if (released) return;
    settle();
    generation++;
    handler.removeCallbacks(tick);
    setState(IDLE);
  }

  public void release() {
    settle();
    released = true;
    generation++;
    handler.removeCallbacks(tick);
    listeners.clear();
    analyticsListeners.clear();
  }

  private long now() {
    return SystemClock.elapsedRealtime();
  }

  private boolean playing() {
    return !released && playWhenReady && state == READY;
  }

  private long currentPosition() {
    long position = positionMs;
    if (playing()) position += (long) ((now() - anchorMs) * speed);
    if (adIndex >= 0) return Math.min(position, ads[adIndex]);
    return media != null && !media.live ? Math.min(position, media.durationMs) : position;
  }

  /** Fixes the position at now, before anything that changes how it moves. */
  private void settle() {
    positionMs = currentPosition();
    anchorMs = now();
  }

  private void schedule() {
    handler.removeCallbacks(tick);
    if (!playing()) return;
    if (adIndex >= 0 && !adStarted) {
      adStarted = true;
      adsLoader.onAdPlayback(adIndex, com.google.android.exoplayer2.source.ads.j.AD_STARTED);
    }
    handler.postDelayed(tick, TICK_MS);
  }

  private void tick() {
    if (!playing()) return;
    long previous = positionMs;
    settle();
    if (adIndex >= 0) {
      long duration = ads[adIndex];
      int[] quartiles = {com.google.android.exoplayer2.source.ads.j.AD_FIRST_QUARTILE,
          com.google.android.exoplayer2.source.ads.j.AD_MIDPOINT, com.google.android.exoplayer2.source.ads.j.AD_THIRD_QUARTILE};
      while (adQuartile < 3 && positionMs * 4 >= duration * (adQuartile + 1)) {
        adsLoader.onAdPlayback(adIndex, quartiles[adQuartile++]);
      }
      if (positionMs >= duration) {
        adEnded();
      } else {
        adsLoader.onAdPlayback(adIndex, com.google.android.exoplayer2.source.ads.j.AD_PROGRESS);
      }
    } else {
      reportEvents(previous, positionMs);
      reportCues();
      int period = periodAt(positionMs);
      if (period != periodIndex) {
        g3.e old = new g3.e(periodIndex, previous);
        periodIndex = period;
        for (g3.d listener : listeners) listener.L(old, new g3.e(period, positionMs), 0);
      }
      if (!media.live && positionMs >= media.durationMs) {
        setState(ENDED);
        return;
      }
    }
    schedule();
  }

  private void adEnded() {
    int ended = adIndex;
    adsLoader.onAdPlayback(ended, com.google.android.exoplayer2.source.ads.j.AD_COMPLETED);
    if (released || adIndex != ended) return;
    g3.e old = new g3.e(0, positionMs);
    adStarted = false;
    adQuartile = 0;
    if (ended + 1 < ads.length) {
      adIndex = ended + 1;
      positionMs = 0;
    } else {
      adIndex = -1;
      positionMs = contentPositionMs;
      periodIndex = periodAt(positionMs);
    }
    anchorMs = now();
    for (g3.d listener : listeners) listener.L(old, new g3.e(periodIndex, positionMs), 0);
  }

  /** Reports the ID3 frames and DASH events whose time lies in [from, to) as metadata. */
  private void reportEvents(long from, long to) {
    for (o0.Timed frame : media.metadata) {
      if (frame.startMs >= from && frame.startMs < to) {
        com.google.android.exoplayer2.metadata.a metadata =
            new com.google.android.exoplayer2.metadata.a((com.google.android.exoplayer2.metadata.a.b) frame.item);
        for (g3.d listener : listeners) listener.w(metadata);
      }
    }
    if (!(media.manifest instanceof com.google.android.exoplayer2.source.dash.manifest.c)) return;
    for (com.google.android.exoplayer2.source.dash.manifest.g period
        : ((com.google.android.exoplayer2.source.dash.manifest.c) media.manifest).periods) {
      for (com.google.android.exoplayer2.source.dash.manifest.f stream : period.d) {
        for (int i = 0; i < stream.a.length; i++) {
          long time = period.b + stream.presentationTimesMs[i];
          if (time >= from && time < to) {
            com.google.android.exoplayer2.metadata.a metadata = new com.google.android.exoplayer2.metadata.a(stream.a[i]);
            for (g3.d listener : listeners) listener.w(metadata);
          }
        }
      }
    }
  }

  /** Reports the cues of the selected text track that show at the position, when they change. */
  private void reportCues() {
    List<com.google.android.exoplayer2.text.c> showing = new ArrayList<>();
    com.google.android.exoplayer2.trackselection.x.a info = trackSelector.l();
    t.d parameters = trackSelector.b();
    com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride override =
        info == null || parameters.l(TEXT_RENDERER) ? null : parameters.m(TEXT_RENDERER, info.g(TEXT_RENDERER));
    if (override != null && override.groupIndex < media.cues.size()) {
      for (o0.Timed cue : media.cues.get(override.groupIndex)) {
        if (cue.startMs <= positionMs && positionMs < cue.endMs) showing.add((com.google.android.exoplayer2.text.c) cue.item);
      }
    }
    if (showing.equals(shownCues)) return;
    shownCues = showing;
    for (g3.d listener : listeners) listener.j(showing);
  }

  private int periodAt(long position) {
    int index = 0;
    for (int i = 0; i < timeline.periodStartsMs.length; i++) {
      if (timeline.periodStartsMs[i] <= position) index = i;
    }
    return index;
  }

  private void setState(int value) {
    if (state == value) return;
    state = value;
    for (g3.d listener : listeners) listener.W(value);
  }

  private q1.a eventTime() {
    return new q1.a(now(), currentPosition());
  }

  // endregion

  // region listeners and outputs

  /** addListener */
  public void M(g3.d listener) {
    listeners.add(listener);
  }

  /** removeListener */
  public void B(g3.d listener) {
    listeners.remove(listener);
  }

  /** addAnalyticsListener */
  public void b(q1 listener) {
    analyticsListeners.add(listener);
  }

  /** setAudioAttributes */
  public void e(p attributes, boolean handleAudioFocus) {
    audioAttributes = attributes;
  }

  /** setVideoSurface */
  public void p(Surface value) {
    surface = value;
  }

  /** clearVideoSurface */
  public void G() {
    surface = null;
  }

  // endregion
}
