// Stand-in for ExoPlayer 2's LoadEventInfo (h0): the URI a load reads.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public final class h0 {
  public final Uri uri;

  h0(Uri uri) {
    this.uri = uri;
  }
}
