// Stand-in for ExoPlayer 2's DefaultTrackSelector under its shrunk name t, with Parameters (t.d),
// Parameters.Builder (t.d.a) and SelectionOverride (t.e): keeps the mapped track info the player
// hands it and the parameters (disabled renderers, one override per renderer) the code sets.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;
import com.google.android.exoplayer2.source.TrackGroupArray;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class t extends DefaultTrackSelector {
  private x.a mappedTrackInfo;
  private d parameters = new d();

  public t(Context context, r.b trackSelectionFactory) {}

  @Override
  public x.a l() {
    return mappedTrackInfo;
  }

  @Override
  public d b() {
    return parameters;
  }

  @Override
  public void X(DefaultTrackSelector.Parameters.Builder builder) {
    parameters = ((d.a) builder).build();
  }

  /** setParameters, as the player's setTrackSelectionParameters hands them on. */
  public void setParameters(d value) {
    parameters = value;
  }

  /** The player maps the tracks of the media it has prepared. */
  public void onTracksMapped(x.a info) {
    mappedTrackInfo = info;
  }

  public static class d extends DefaultTrackSelector.Parameters {
    final Set<Integer> disabled;
    final Map<Integer, Object[]> overrides;

    public d() {
      this(new HashSet<>(), new HashMap<>());
    }

    d(Set<Integer> disabled, Map<Integer, Object[]> overrides) {
      this.disabled = disabled;
      this.overrides = overrides;
    }

    @Override
    public boolean l(int rendererIndex) {
      return disabled.contains(rendererIndex);
    }

    @Override
    public DefaultTrackSelector.SelectionOverride m(int rendererIndex, TrackGroupArray groups) {
      Object[] entry = overrides.get(rendererIndex);
      return entry != null && entry[0] == groups ? (DefaultTrackSelector.SelectionOverride) entry[1] : null;
    }

    @Override
    public a i() {
      return new a(new HashSet<>(disabled), new HashMap<>(overrides));
    }

    public static class a extends DefaultTrackSelector.Parameters.Builder {
      private final Set<Integer> disabled;
      private final Map<Integer, Object[]> overrides;

      a(Set<Integer> disabled, Map<Integer, Object[]> overrides) {
        this.disabled = disabled;
        this.overrides = overrides;
      }

      @Override
      public a Z(int rendererIndex) {
        overrides.remove(rendererIndex);
        return this;
      }

      @Override
      public a s0(int rendererIndex, boolean value) {
        if (value) disabled.add(rendererIndex); else disabled.remove(rendererIndex);
        return this;
      }

      @Override
      public a t0(int rendererIndex, TrackGroupArray groups, DefaultTrackSelector.SelectionOverride override) {
        overrides.put(rendererIndex, new Object[] {groups, override});
        return this;
      }

      d build() {
        return new d(new HashSet<>(disabled), new HashMap<>(overrides));
      }
    }
  }

  public static final class e extends DefaultTrackSelector.SelectionOverride {
    public e(int groupIndex, int... tracks) {
      super(groupIndex, tracks);
    }
  }
}
