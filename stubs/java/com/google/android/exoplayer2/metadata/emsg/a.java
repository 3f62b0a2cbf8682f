// Stand-in for ExoPlayer 2's EventMessage (emsg.a): a DASH event with its message data f.
package com.google.android.exoplayer2.metadata.emsg;

public final class a implements com.google.android.exoplayer2.metadata.a.b {
  public final String schemeIdUri;
  public final byte[] f;

  public a(String schemeIdUri, byte[] messageData) {
    this.schemeIdUri = schemeIdUri;
    f = messageData;
  }
}
