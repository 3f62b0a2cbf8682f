// Stand-in for ExoPlayer 2's TrackGroupArray under its real name, as TextTrackSelectionFragment and
// JalvilixTrackSelectionView call it: length a and group b(index). The instances are i1 (its
// shrunk name).
package com.google.android.exoplayer2.source;

import java.util.List;

public abstract class TrackGroupArray {
  public final int a;
  private final h1[] groups;

  TrackGroupArray(List<h1> groups) {
    this.groups = groups.toArray(new h1[0]);
    a = this.groups.length;
  }

  /** get */
  public h1 b(int index) {
    return groups[index];
  }
}
