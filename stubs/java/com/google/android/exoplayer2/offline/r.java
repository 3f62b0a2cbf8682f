// Stand-in for ExoPlayer 2's DownloadRequest (offline.r): id a, URI c, MIME type d, stream keys
// e_3, key set id f, custom cache key g and app data h; c() makes the media item it downloads.
package com.google.android.exoplayer2.offline;

import android.net.Uri;
import com.google.android.exoplayer2.u2;
import java.util.Collections;
import java.util.List;

public final class r {
  public final String a;
  public final Uri c;
  public final String d;
  public final List<?> e_3;
  public final byte[] f;
  public final String g;
  public final byte[] h;

  public r(String id, Uri uri, String mimeType, byte[] keySetId, String customCacheKey, byte[] data) {
    a = id;
    c = uri;
    d = mimeType;
    e_3 = Collections.emptyList();
    f = keySetId;
    g = customCacheKey;
    h = data;
  }

  /** toMediaItem */
  public u2 c() {
    return new u2.c().f(a).l(c).h(d).c(g).i(e_3).a();
  }
}
