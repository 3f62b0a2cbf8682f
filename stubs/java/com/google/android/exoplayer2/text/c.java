// Stand-in for ExoPlayer 2's Cue (text.c): its text a. The stand-in player renders no subtitles,
// so it reports no cues.
package com.google.android.exoplayer2.text;

public final class c {
  public final CharSequence a;

  public c(CharSequence text) {
    a = text;
  }
}
