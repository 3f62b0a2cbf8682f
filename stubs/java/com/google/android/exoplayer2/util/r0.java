// Stand-in for ExoPlayer 2's UriUtil (util.r0): resolves a reference against a base URI.
package com.google.android.exoplayer2.util;

import android.net.Uri;
import java.net.URI;

public final class r0 {
  private r0() {}

  /** resolveToUri(baseUri, referenceUri) */
  public static Uri e(String baseUri, String referenceUri) {
    try {
      return Uri.parse(URI.create(baseUri).resolve(referenceUri).toString());
    } catch (IllegalArgumentException e) {
      return Uri.parse(referenceUri);
    }
  }
}
