// Stand-in for ExoPlayer 2's DASH Period (dash.manifest.g): start b (ms) and event streams d.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

public final class g {
  public final long b;
  public final List<f> d;

  public g(long startMs, List<f> eventStreams) {
    b = startMs;
    d = eventStreams;
  }
}
