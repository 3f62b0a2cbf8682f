// Stand-in for ExoPlayer 2's DataSpec (x): the URI to read and the key it is cached under.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class x {
  public final Uri uri;
  public final String key;

  public x(Uri uri) {
    this(uri, null);
  }

  public x(Uri uri, String key) {
    this.uri = uri;
    this.key = key;
  }
}
