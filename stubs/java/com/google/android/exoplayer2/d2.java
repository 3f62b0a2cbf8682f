// Stand-in for ExoPlayer 2's DefaultLoadControl (d2) and its Builder (d2.a): keeps the buffer
// durations it is given; the stand-in player buffers nothing.
package com.google.android.exoplayer2;

public class d2 {
  final int minBufferMs, maxBufferMs, playbackBufferMs, rebufferMs;

  d2(int minBufferMs, int maxBufferMs, int playbackBufferMs, int rebufferMs) {
    this.minBufferMs = minBufferMs;
    this.maxBufferMs = maxBufferMs;
    this.playbackBufferMs = playbackBufferMs;
    this.rebufferMs = rebufferMs;
  }

  public static final class a {
    private int min = 50000, max = 50000, playback = 2500, rebuffer = 5000;

    /** setBufferDurationsMs(min, max, forPlayback, forPlaybackAfterRebuffer). */
    public a b(int minBufferMs, int maxBufferMs, int playbackBufferMs, int rebufferMs) {
      min = minBufferMs;
      max = maxBufferMs;
      playback = playbackBufferMs;
      rebuffer = rebufferMs;
      return this;
    }

    public d2 a() {
      return new d2(min, max, playback, rebuffer);
    }
  }
}
