// Stand-in for ExoPlayer 2's MappingTrackSelector (x) and MappedTrackInfo (x.a): the stand-in
// player's three renderers (video, audio, text) with the tracks its source read. Video formats
// form one adaptive group; each text format is a group of its own; audio has none.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.source.h1;
import com.google.android.exoplayer2.source.i1;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class x {
  private x() {}

  public static final class a extends MappingTrackSelector.MappedTrackInfo {
    private static final int[] TYPES = {2, 1, 3};
    private final i1[] groups;

    public a(List<o2> videoFormats, List<o2> textFormats) {
      List<h1> video = new ArrayList<>();
      if (!videoFormats.isEmpty()) video.add(new h1(videoFormats));
      List<h1> text = new ArrayList<>();
      for (o2 format : textFormats) text.add(new h1(Collections.singletonList(format)));
      groups = new i1[] {new i1(video), new i1(new ArrayList<>()), new i1(text)};
    }

    @Override
    public int d() {
      return TYPES.length;
    }

    @Override
    public int f(int rendererIndex) {
      return TYPES[rendererIndex];
    }

    @Override
    public i1 g(int rendererIndex) {
      return groups[rendererIndex];
    }

    /** getTrackSupport: 4, handled, for every track. */
    public int h(int rendererIndex, int groupIndex, int trackIndex) {
      return 4;
    }

    /** getTypeSupport: 3 when the type has tracks, 0 when it has none. */
    public int i(int trackType) {
      for (int r = 0; r < TYPES.length; r++) {
        if (TYPES[r] == trackType && groups[r].a > 0) return 3;
      }
      return 0;
    }
  }
}
