// Stand-in for ExoPlayer 2's ExoPlaybackException (h2): the type d (0 source, 1 renderer,
// 2 unexpected) and the renderer's cause.
package com.google.android.exoplayer2;

public class h2 extends d3 {
  public final int d;

  public h2(int type, String codeName, Exception cause) {
    super(codeName, cause.getMessage(), cause);
    d = type;
  }

  /** getRendererException: the cause of a renderer error. */
  public Exception l() {
    if (d != 1) throw new IllegalStateException("not a renderer error");
    return (Exception) getCause();
  }
}
