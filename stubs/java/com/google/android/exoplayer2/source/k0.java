// Stand-in for ExoPlayer 2's MediaLoadData (k0): track type b (-1 unknown, 2 video) and format c.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.o2;

public final class k0 {
  public final int b;
  public final o2 c;

  k0(int trackType, o2 format) {
    b = trackType;
    c = format;
  }
}
