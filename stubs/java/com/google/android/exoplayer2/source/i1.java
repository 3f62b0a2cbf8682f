// Stand-in for ExoPlayer 2's TrackGroupArray under its shrunk name i1 (see TrackGroupArray).
package com.google.android.exoplayer2.source;

import java.util.List;

public final class i1 extends TrackGroupArray {
  public i1(List<h1> groups) {
    super(groups);
  }
}
