// Stand-in for ExoPlayer 2's ID3 PrivFrame (id3.g): its private data f. The stand-in player reads
// no media segments, so it reports no private frames.
package com.google.android.exoplayer2.metadata.id3;

public final class g implements com.google.android.exoplayer2.metadata.a.b {
  public final byte[] f;

  public g(byte[] privateData) {
    f = privateData;
  }
}
