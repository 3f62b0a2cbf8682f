// Stand-in for ExoPlayer 2's HlsMultivariantPlaylist (hls.playlist.g): its base URI a.
package com.google.android.exoplayer2.source.hls.playlist;

public final class g {
  public final String a;

  public g(String baseUri) {
    a = baseUri;
  }
}
