// Stand-in for ExoPlayer 2's PlaybackParameters (f3): the playback speed a.
package com.google.android.exoplayer2;

public final class f3 {
  public final float a;

  f3(float speed) {
    a = speed;
  }
}
