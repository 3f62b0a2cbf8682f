package com.elvivo.nxd_app;

/**
 * What a platform view is told about the device while it is shown.
 */
public interface PlatformViewCallbacks {
  /**
   * The media (music stream) volume changed; 0 means the device is silent.
   */
  void onVolumeChanged(int volume);
}
