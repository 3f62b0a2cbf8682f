// Stand-in for ExoPlayer 2's DownloadHelper (offline.m): the default track selector parameters
// for downloads and offline playback.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import com.google.android.exoplayer2.trackselection.t;

public final class m {
  private m() {}

  /** getDefaultTrackSelectorParameters */
  public static t.d a(Context context) {
    return new t.d();
  }
}
