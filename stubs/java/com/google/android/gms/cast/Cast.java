// Stand-in for the Google Cast SDK's Cast (com.google.android.gms.cast): a device that is not rebuilt.
package com.google.android.gms.cast;

public final class Cast {
  private Cast() {}

  /** Receives the messages a receiver app sends on a namespace. */
  public interface MessageReceivedCallback {
    void onMessageReceived(CastDevice castDevice, String namespace, String message);
  }
}
