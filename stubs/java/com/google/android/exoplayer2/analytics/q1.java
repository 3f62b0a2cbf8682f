// Stand-in for ExoPlayer 2's AnalyticsListener (q1, every method a no-op default, under the
// shrunk names the code overrides) and its EventTime (q1.a).
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.video.b0;

public interface q1 {
  /** onVideoSizeChanged */
  default void J(a eventTime, b0 videoSize) {}

  /** onVideoInputFormatChanged */
  default void i0(a eventTime, o2 format, com.google.android.exoplayer2.decoder.i decoderReuse) {}

  /** onDrmSessionManagerError */
  default void n(a eventTime, Exception error) {}

  final class a {
    public final long realtimeMs;
    public final long positionMs;

    public a(long realtimeMs, long positionMs) {
      this.realtimeMs = realtimeMs;
      this.positionMs = positionMs;
    }
  }
}
