// Stand-in for ExoPlayer 2's HttpDataSource (g0) and HttpDataSource.Factory (g0.b).
package com.google.android.exoplayer2.upstream;

public interface g0 extends t {
  interface b extends t.a {}
}
