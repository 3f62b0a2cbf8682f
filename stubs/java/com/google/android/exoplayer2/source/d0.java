// Stand-in for ExoPlayer 2's DefaultMediaSourceFactory (d0): picks the source by the item's MIME
// type or URI extension (.m3u8 HLS, .mpd DASH, else progressive), and wraps it in an ads media
// source when the item has an ad tag and an ads loader provider and ad view provider are set.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.source.ads.j;
import com.google.android.exoplayer2.source.ads.k;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.t;

public final class d0 implements o0.a {
  private final t.a dataSourceFactory;
  private j.b adsLoaderProvider;
  private com.google.android.exoplayer2.ui.j adViewProvider;

  public d0(t.a dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  /** setAdsLoaderProvider */
  public d0 m(j.b provider) {
    adsLoaderProvider = provider;
    return this;
  }

  /** setAdViewProvider */
  public d0 l(com.google.android.exoplayer2.ui.j provider) {
    adViewProvider = provider;
    return this;
  }

  /** setLocalAdInsertionComponents */
  public d0 p(j.b provider, com.google.android.exoplayer2.ui.j viewProvider) {
    return m(provider).l(viewProvider);
  }

  @Override
  public o0 a(u2 mediaItem) {
    o0 content;
    u2.h local = mediaItem.c;
    String mime = local == null || local.b == null ? "" : local.b.toLowerCase();
    String path = local == null || local.a_4.getPath() == null ? "" : local.a_4.getPath().toLowerCase();
    if (mime.contains("mpegurl") || path.endsWith(".m3u8")) {
      content = new HlsMediaSource.Factory(dataSourceFactory).a(mediaItem);
    } else if (mime.contains("dash") || path.endsWith(".mpd")) {
      content = new DashMediaSource.Factory(dataSourceFactory).a(mediaItem);
    } else {
      content = new w0.b(dataSourceFactory, null).a(mediaItem);
    }
    j loader = local != null && local.ads != null && adsLoaderProvider != null && adViewProvider != null
        ? adsLoaderProvider.a(local.ads) : null;
    if (loader == null) return content;
    Uri tag = local.ads.adTagUri;
    return new k(content, new com.google.android.exoplayer2.upstream.x(tag), tag, this, loader, adViewProvider);
  }
}
