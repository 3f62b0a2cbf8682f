// Stand-in for ExoPlayer 2's MediaCodecRenderer (u) and its DecoderInitializationException (u.b),
// which the code tests for with instanceof; the stand-in player has no decoders.
package com.google.android.exoplayer2.mediacodec;

public abstract class u {
  private u() {}

  public static class b extends Exception {
    public b(String message) {
      super(message);
    }
  }
}
