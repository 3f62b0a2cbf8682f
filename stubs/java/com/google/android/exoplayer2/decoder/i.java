// Stand-in for ExoPlayer 2's DecoderReuseEvaluation (i): a parameter type of
// AnalyticsListener.onVideoInputFormatChanged; the stand-in player decodes nothing and passes null.
package com.google.android.exoplayer2.decoder;

public final class i {
  private i() {}
}
