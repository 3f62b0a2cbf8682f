// Stand-in for ExoPlayer 2's DefaultTrackSelector with Parameters, Parameters.Builder and
// SelectionOverride under their real names, as TextTrackSelectionFragment calls them. The
// instances are the shrunk t, t.d, t.d.a (and t.e), which hold the state.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class DefaultTrackSelector {
  DefaultTrackSelector() {}

  /** getCurrentMappedTrackInfo: null until the player has prepared media. */
  public abstract MappingTrackSelector.MappedTrackInfo l();

  /** getParameters */
  public abstract Parameters b();

  /** setParameters(builder) */
  public abstract void X(Parameters.Builder builder);

  public abstract static class Parameters {
    Parameters() {}

    /** getRendererDisabled */
    public abstract boolean l(int rendererIndex);

    /** getSelectionOverride */
    public abstract SelectionOverride m(int rendererIndex, TrackGroupArray groups);

    /** buildUpon */
    public abstract Builder i();

    public abstract static class Builder {
      Builder() {}

      /** clearSelectionOverrides(rendererIndex) */
      public abstract Builder Z(int rendererIndex);

      /** setRendererDisabled */
      public abstract Builder s0(int rendererIndex, boolean disabled);

      /** setSelectionOverride */
      public abstract Builder t0(int rendererIndex, TrackGroupArray groups, SelectionOverride override);
    }
  }

  /** A group index and the selected track indices in it. */
  public static class SelectionOverride {
    public final int groupIndex;
    public final int[] tracks;

    public SelectionOverride(int groupIndex, int... tracks) {
      this.groupIndex = groupIndex;
      this.tracks = tracks.clone();
    }
  }
}
