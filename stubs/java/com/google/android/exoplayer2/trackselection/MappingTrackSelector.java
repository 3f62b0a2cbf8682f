// Stand-in for ExoPlayer 2's MappingTrackSelector.MappedTrackInfo under its real name, as
// TextTrackSelectionFragment calls it. The instances are the shrunk x.a.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public final class MappingTrackSelector {
  private MappingTrackSelector() {}

  public abstract static class MappedTrackInfo {
    MappedTrackInfo() {}

    /** getRendererCount */
    public abstract int d();

    /** getRendererType: 1 audio, 2 video, 3 text. */
    public abstract int f(int rendererIndex);

    /** getTrackGroups */
    public abstract TrackGroupArray g(int rendererIndex);
  }
}
