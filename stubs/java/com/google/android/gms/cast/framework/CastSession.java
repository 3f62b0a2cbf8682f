// Stand-in for the Google Cast framework's CastSession: a session on a device that is not rebuilt.
// Messages sent to the receiver are kept in sentMessages ("namespace message"), and nothing is sent.
// The host plays the receiver app's side with receiveMessage: the callback set for the namespace
// gets the message on the main looper.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CastSession {
  public final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

  private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
  private final Map<String, Cast.MessageReceivedCallback> callbacks = new ConcurrentHashMap<>();
  private final CastDevice device = new CastDevice();
  private volatile boolean connected = true;

  CastSession() {}

  public boolean isConnected() {
    return connected;
  }

  public RemoteMediaClient getRemoteMediaClient() {
    return connected ? remoteMediaClient : null;
  }

  public void sendMessage(String namespace, String message) {
    if (connected) {
      sentMessages.add(namespace + " " + message);
    }
  }

  public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
    if (!connected) {
      throw new IOException("Not connected to a device");
    }
    callbacks.put(namespace, callback);
  }

  /** Host side: the receiver app sends a message on a namespace. */
  public void receiveMessage(String namespace, String message) {
    Cast.MessageReceivedCallback callback = callbacks.get(namespace);
    if (connected && callback != null) {
      new Handler(Looper.getMainLooper()).post(() -> callback.onMessageReceived(device, namespace, message));
    }
  }

  void end(boolean stopCasting) {
    connected = false;
    if (stopCasting) {
      remoteMediaClient.stop();
    }
  }
}
