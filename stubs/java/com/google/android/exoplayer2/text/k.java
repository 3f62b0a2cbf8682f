// Stand-in for ExoPlayer 2's SubtitleDecoderException (text.k), which the code tests for with
// instanceof; the stand-in player decodes no subtitles.
package com.google.android.exoplayer2.text;

public class k extends Exception {
  public k(String message) {
    super(message);
  }
}
