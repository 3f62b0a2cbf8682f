// Stand-in for ExoPlayer 2's Metadata (a) and Metadata.Entry (a.b): the entries handed to
// Player.Listener.onMetadata.
package com.google.android.exoplayer2.metadata;

public final class a {
  private final b[] entries;

  public a(b... entries) {
    this.entries = entries;
  }

  /** length */
  public int f() {
    return entries.length;
  }

  /** get */
  public b d(int index) {
    return entries[index];
  }

  public interface b {}
}
