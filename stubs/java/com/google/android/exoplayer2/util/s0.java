// Stand-in for ExoPlayer 2's Util (util.s0): the SDK level a.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class s0 {
  private s0() {}

  public static final int a = Build.VERSION.SDK_INT;
}
