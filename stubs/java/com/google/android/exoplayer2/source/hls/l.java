// Stand-in for ExoPlayer 2's HlsManifest (hls.l): the multivariant playlist a.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.g;

public final class l {
  public final g a;

  l(g multivariantPlaylist) {
    a = multivariantPlaylist;
  }
}
