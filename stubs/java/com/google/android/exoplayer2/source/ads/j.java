// Stand-in for ExoPlayer 2's AdsLoader under its shrunk name j, with AdsLoader.Provider (j.b).
// Besides setPlayer (b) and setSupportedContentTypes, which the code calls, it holds the stand-in's
// own link between the ads media source, the player and the loader: loadAds and onAdPlayback.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.j2;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.x;

public interface j {
  int AD_STARTED = 0;
  int AD_PROGRESS = 1;
  int AD_FIRST_QUARTILE = 2;
  int AD_MIDPOINT = 3;
  int AD_THIRD_QUARTILE = 4;
  int AD_COMPLETED = 5;
  int AD_PAUSED = 6;
  int AD_RESUMED = 7;

  /** setPlayer */
  void b(j2 player);

  void setSupportedContentTypes(int... contentTypes);

  /**
   * Requests the ads an ad tag describes, on the player's loading thread, and returns their
   * durations in ms; none when the request fails, which the loader reports to its listeners.
   */
  long[] loadAds(x adTag, com.google.android.exoplayer2.ui.j adViewProvider);

  /** The player reports the playback of ad adIndex (an AD_ constant) on its looper. */
  void onAdPlayback(int adIndex, int event);

  interface b {
    j a(u2.b adsConfiguration);
  }
}
