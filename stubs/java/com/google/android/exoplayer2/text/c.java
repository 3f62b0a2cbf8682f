// Stand-in for ExoPlayer 2's Cue (text.c): its text a, as the stand-in player reads it from a
// WebVTT subtitle (see HlsMediaSource).
package com.google.android.exoplayer2.text;

public final class c {
  public final CharSequence a;

  public c(CharSequence text) {
    a = text;
  }
}
