// Stand-in for ExoPlayer 2's Format (o2): language d and bitrate i of a track, as the stand-in
// player reads them from a manifest (-1 when unknown).
package com.google.android.exoplayer2;

public final class o2 {
  public final String d;
  public final int i;

  public o2(String language, int bitrate) {
    d = language;
    i = bitrate;
  }
}
