// Stand-in for ExoPlayer 2's AdaptiveTrackSelection (r) and its Factory (r.b): keeps the
// adaptation settings; the stand-in player plays the first video variant.
package com.google.android.exoplayer2.trackselection;

public final class r {
  private r() {}

  public static final class b {
    final int minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs;
    final float bandwidthFraction;

    public b(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
        int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
      this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
      this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
      this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
      this.bandwidthFraction = bandwidthFraction;
    }
  }
}
