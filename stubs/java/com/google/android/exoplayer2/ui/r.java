// Stand-in for ExoPlayer 2's StyledPlayerView (ui.r): a view that holds a player and an ad
// overlay (its ad view group). A tap shows its controller, u() hides it, and each change is
// reported to the controller visibility listener.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.exoplayer2.j2;

public class r extends FrameLayout implements j {
  public interface ControllerVisibilityListener {
    void onVisibilityChanged(int visibility);
  }

  private final FrameLayout adOverlay;
  private ControllerVisibilityListener controllerListener;
  private boolean controllerVisible;
  private int showBuffering;
  private j2 player;

  public r(Context context) {
    super(context);
    adOverlay = new FrameLayout(context);
    addView(adOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    setOnClickListener(v -> setControllerVisible(true));
  }

  public void setPlayer(j2 value) {
    player = value;
  }

  public void setShowBuffering(int mode) {
    showBuffering = mode;
  }

  public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
    controllerListener = listener;
  }

  /** hideController */
  public void u() {
    setControllerVisible(false);
  }

  private void setControllerVisible(boolean visible) {
    if (controllerVisible == visible) return;
    controllerVisible = visible;
    if (controllerListener != null) controllerListener.onVisibilityChanged(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public ViewGroup getAdViewGroup() {
    return adOverlay;
  }
}
