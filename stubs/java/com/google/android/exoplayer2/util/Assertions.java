// Stand-in for ExoPlayer 2's Assertions (real class name): checkNotNull under its shrunk name e.
package com.google.android.exoplayer2.util;

public final class Assertions {
  private Assertions() {}

  public static <T> T e(T reference) {
    if (reference == null) throw new NullPointerException();
    return reference;
  }
}
