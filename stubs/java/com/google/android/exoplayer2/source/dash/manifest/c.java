// Stand-in for ExoPlayer 2's DashManifest (dash.manifest.c): its periods, read by d(index).
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

public final class c {
  public final List<g> periods;

  public c(List<g> periods) {
    this.periods = periods;
  }

  /** getPeriod */
  public g d(int index) {
    return periods.get(index);
  }
}
