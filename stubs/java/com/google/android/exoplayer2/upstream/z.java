// Stand-in for ExoPlayer 2's DefaultBandwidthMeter (z) and its Builder (z.b): handed to the data
// source factories as their transfer listener; the stand-in measures nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class z {
  private z() {}

  public static final class b {
    public b(Context context) {}

    public z a() {
      return new z();
    }
  }
}
