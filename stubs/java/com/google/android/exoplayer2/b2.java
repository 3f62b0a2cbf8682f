// Stand-in for ExoPlayer 2's C (constants), under its shrunk name b2: the Widevine scheme UUID.
package com.google.android.exoplayer2;

import java.util.UUID;

public final class b2 {
  private b2() {}

  /** The Widevine DRM scheme. */
  public static final UUID d = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
}
