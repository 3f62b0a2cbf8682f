// Stand-in for the device's display under Robolectric, whose SurfaceView holder has no Surface: a
// SurfaceView's holder answers a Surface (on a SurfaceTexture of its own) that a player can render
// into, so video players see a usable surface; nothing is drawn. robolectric.properties registers
// it for every test (and so for the launcher).
package com.jalvilix.host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
  private final Holder holder = new Holder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Override
  public FakeSurfaceHolder getFakeSurfaceHolder() {
    return holder;
  }

  /** Robolectric's holder with a surface. */
  public static final class Holder extends FakeSurfaceHolder {
    private Surface surface;

    @Override
    public synchronized Surface getSurface() {
      if (surface == null) surface = new Surface(new SurfaceTexture(0));
      return surface;
    }
  }
}
