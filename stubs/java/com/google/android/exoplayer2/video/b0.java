// Stand-in for ExoPlayer 2's VideoSize (b0): width a and height c.
package com.google.android.exoplayer2.video;

public final class b0 {
  public final int a;
  public final int c;

  public b0(int width, int height) {
    a = width;
    c = height;
  }
}
