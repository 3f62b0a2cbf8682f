// Stand-in for Google PAL's NonceManager (an ad service, not rebuilt): holds the nonce; the
// playback, click and touch signals go to no ad server, so they are only logged.
package com.google.ads.interactivemedia.pal;

import android.util.Log;
import android.view.MotionEvent;

public final class NonceManager {
  private final String nonce;

  NonceManager(String nonce) {
    this.nonce = nonce;
  }

  public String getNonce() {
    return nonce;
  }

  public void sendPlaybackStart() {
    Log.d("NonceManager", "playback start");
  }

  public void sendPlaybackEnd() {
    Log.d("NonceManager", "playback end");
  }

  public void sendAdClick() {
    Log.d("NonceManager", "ad click");
  }

  public void sendAdTouch(MotionEvent event) {
    Log.d("NonceManager", "ad touch");
  }
}
