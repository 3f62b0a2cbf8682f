// Stand-in for ExoPlayer 2's AdOverlayInfo and its Builder: a view over the ad and its purpose.
package com.google.android.exoplayer2.ui;

import android.view.View;

public final class AdOverlayInfo {
  public final View view;
  public final int purpose;

  private AdOverlayInfo(View view, int purpose) {
    this.view = view;
    this.purpose = purpose;
  }

  public static final class Builder {
    private final View view;
    private final int purpose;

    public Builder(View view, int purpose) {
      this.view = view;
      this.purpose = purpose;
    }

    public AdOverlayInfo build() {
      return new AdOverlayInfo(view, purpose);
    }
  }
}
