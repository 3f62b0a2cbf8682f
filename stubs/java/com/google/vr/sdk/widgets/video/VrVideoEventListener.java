// Stand-in for Google VR's VrVideoEventListener (com.google.vr.sdk.widgets.video): the events a
// VrVideoView reports on the main looper. Every callback has an empty body.
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
  public void onLoadSuccess() {}

  public void onLoadError(String errorMessage) {}

  public void onClick() {}

  public void onDisplayModeChanged(int newDisplayMode) {}

  public void onNewFrame() {}

  public void onCompletion() {}
}
