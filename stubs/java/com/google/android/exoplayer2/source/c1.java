// Stand-in for ExoPlayer 2's SilenceMediaSource (c1): silence of the given duration in
// microseconds; nothing to fetch.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.u2;

public final class c1 extends o0 {
  private final long durationUs;

  public c1(long durationUs) {
    super(new u2.c().a(), null);
    this.durationUs = durationUs;
  }

  @Override
  public void prepareBlocking() {
    durationMs = durationUs / 1000;
  }
}
