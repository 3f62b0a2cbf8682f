// Stand-in for ExoPlayer 2's PlaybackException (d3): an error the player reports to
// Player.Listener.onPlayerError.
package com.google.android.exoplayer2;

public class d3 extends Exception {
  private final String codeName;

  public d3(String codeName, String message, Throwable cause) {
    super(message, cause);
    this.codeName = codeName;
  }

  /** The error code's name. */
  public String a() {
    return codeName;
  }
}
