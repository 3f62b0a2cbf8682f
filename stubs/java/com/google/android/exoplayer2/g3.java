// Stand-in for ExoPlayer 2's Player (g3): its Listener (g3.d, every method a no-op default, under
// the shrunk names the code overrides) and PositionInfo (g3.e).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.metadata.a;
import java.util.List;

public interface g3 {
  interface d {
    /** onPlayerError */
    default void S(d3 error) {}

    /** onPlaybackStateChanged: 1 idle, 2 buffering, 3 ready, 4 ended. */
    default void W(int playbackState) {}

    /** onTracksChanged */
    default void P(x3 tracks) {}

    /** onTimelineChanged: reason 0 playlist changed, 1 source update. */
    default void U(w3 timeline, int reason) {}

    /** onPositionDiscontinuity: reason 0 auto transition, 1 seek. */
    default void L(e oldPosition, e newPosition, int reason) {}

    /** onCues */
    default void j(List<com.google.android.exoplayer2.text.c> cues) {}

    /** onPlayWhenReadyChanged: reason 1 user request. */
    default void j0(boolean playWhenReady, int reason) {}

    /** onMetadata */
    default void w(a metadata) {}

    /** onPlaybackParametersChanged */
    default void I(f3 playbackParameters) {}
  }

  final class e {
    final int periodIndex;
    final long positionMs;

    e(int periodIndex, long positionMs) {
      this.periodIndex = periodIndex;
      this.positionMs = positionMs;
    }
  }
}
