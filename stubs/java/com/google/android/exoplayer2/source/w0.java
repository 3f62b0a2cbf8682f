// Stand-in for ExoPlayer 2's ProgressiveMediaSource (w0) and its Factory (w0.b): a media file
// (MP4 and the like), which the stand-in player only checks it can fetch.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.t;

public final class w0 extends o0 {
  w0(u2 mediaItem, t.a dataSourceFactory) {
    super(mediaItem, dataSourceFactory);
  }

  public static final class b implements o0.a {
    private final t.a dataSourceFactory;

    public b(t.a dataSourceFactory, com.google.android.exoplayer2.extractor.j extractorsFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public o0 a(u2 mediaItem) {
      return new w0(mediaItem, dataSourceFactory);
    }
  }
}
