// Stand-in for ExoPlayer 2's AdsMediaSource (k): content played after the ads its loader returns
// for the ad tag; preparing it prepares the content, then asks the loader for the ads.
package com.google.android.exoplayer2.source.ads;

import android.os.Handler;
import com.google.android.exoplayer2.source.o0;
import com.google.android.exoplayer2.source.q0;
import com.google.android.exoplayer2.upstream.x;
import java.io.IOException;

public final class k extends o0 {
  public final o0 content;
  public final j loader;
  private final x adTag;
  private final com.google.android.exoplayer2.ui.j adViewProvider;
  public long[] adDurationsMs = new long[0];

  public k(o0 content, x adTagDataSpec, Object adsId, o0.a adMediaSourceFactory, j adsLoader,
      com.google.android.exoplayer2.ui.j adViewProvider) {
    super(null, null);
    this.content = content;
    this.adTag = adTagDataSpec;
    this.loader = adsLoader;
    this.adViewProvider = adViewProvider;
  }

  @Override
  public void e(Handler handler, q0 listener) {
    content.e(handler, listener);
  }

  @Override
  public void prepareBlocking() throws IOException {
    content.prepareBlocking();
    adDurationsMs = loader.loadAds(adTag, adViewProvider);
  }
}
