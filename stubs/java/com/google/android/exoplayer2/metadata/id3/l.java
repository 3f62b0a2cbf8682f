// Stand-in for ExoPlayer 2's ID3 TextInformationFrame (id3.l): its value c. The stand-in player
// reads no media segments: it reports the text frames an HLS playlist names (see HlsMediaSource).
package com.google.android.exoplayer2.metadata.id3;

public final class l implements com.google.android.exoplayer2.metadata.a.b {
  public final String c;

  public l(String value) {
    c = value;
  }
}
