// Stand-in for ExoPlayer 2's AdViewProvider under its shrunk name j: the view group ads show in
// and the overlays over it.
package com.google.android.exoplayer2.ui;

import android.view.ViewGroup;
import java.util.Collections;
import java.util.List;

public interface j {
  ViewGroup getAdViewGroup();

  default List<AdOverlayInfo> getAdOverlayInfos() {
    return Collections.emptyList();
  }
}
