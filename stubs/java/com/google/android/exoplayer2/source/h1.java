// Stand-in for ExoPlayer 2's TrackGroup (h1): length a and the format c(index) of each track.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.o2;
import java.util.List;

public final class h1 {
  public final int a;
  private final o2[] formats;

  public h1(List<o2> formats) {
    this.formats = formats.toArray(new o2[0]);
    a = this.formats.length;
  }

  public o2 c(int index) {
    return formats[index];
  }
}
