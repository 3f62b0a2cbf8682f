// Stand-in for ExoPlayer 2's DASH EventStream (dash.manifest.f): events a, scheme c and each
// event's presentation time in ms from the start of its period.
package com.google.android.exoplayer2.source.dash.manifest;

public final class f {
  public final com.google.android.exoplayer2.metadata.emsg.a[] a;
  public final String c;
  public final long[] presentationTimesMs;

  public f(com.google.android.exoplayer2.metadata.emsg.a[] events, String schemeIdUri, long[] presentationTimesMs) {
    a = events;
    c = schemeIdUri;
    this.presentationTimesMs = presentationTimesMs;
  }
}
