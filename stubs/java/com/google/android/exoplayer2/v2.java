// Stand-in for ExoPlayer 2's MediaMetadata (v2): its extras G.
package com.google.android.exoplayer2;

import android.os.Bundle;

public final class v2 {
  static final v2 EMPTY = new v2(null);

  public final Bundle G;

  v2(Bundle extras) {
    G = extras;
  }
}
