package com.elvivo.nxd_app;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings, where the device volumes are kept, and reports the media volume to
 * the view each time it has changed.
 */
public class SettingsObserver extends ContentObserver {
  private final PlatformViewCallbacks callbacks;
  private final AudioManager audioManager;
  private int lastVolume;

  public SettingsObserver(PlatformViewCallbacks callbacks, Context context, Handler handler) {
    super(handler);
    this.callbacks = callbacks;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  @Override
  public void onChange(boolean selfChange) {
    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Other settings change too; only a new media volume is reported.
    if (volume != lastVolume) {
      lastVolume = volume;
      callbacks.onVolumeChanged(volume);
    }
  }
}
