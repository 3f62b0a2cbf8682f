// Stand-in for ExoPlayer 2's MediaSourceEventListener (q0, every method a no-op default, under the
// shrunk names the code overrides).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface q0 {
  /** onLoadStarted */
  default void l(int windowIndex, o0.b mediaPeriodId, h0 loadEventInfo, k0 mediaLoadData) {}

  /** onLoadError */
  default void k0(int windowIndex, o0.b mediaPeriodId, h0 loadEventInfo, k0 mediaLoadData, IOException error, boolean wasCanceled) {}

  /** onUpstreamDiscarded */
  default void h(int windowIndex, o0.b mediaPeriodId, k0 mediaLoadData) {}

  /** onDownstreamFormatChanged */
  default void f(int windowIndex, o0.b mediaPeriodId, k0 mediaLoadData) {}
}
