// Stand-in for ExoPlayer 2's AudioAttributes (p): the default attributes h.
package com.google.android.exoplayer2.audio;

public final class p {
  public static final p h = new p();

  private p() {}
}
