// Stand-in for ExoPlayer 2's NoOpCacheEvictor (cache.r): evicts nothing.
package com.google.android.exoplayer2.upstream.cache;

public final class r {
  public r() {}
}
