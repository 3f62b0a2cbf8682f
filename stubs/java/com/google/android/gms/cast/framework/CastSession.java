// Stand-in for the Google Cast framework's CastSession: a session on a device that is not rebuilt.
// Messages sent to the receiver are kept in sentMessages ("namespace message"), and nothing is sent.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CastSession {
  public final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

  private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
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
  }

  void end(boolean stopCasting) {
    connected = false;
    if (stopCasting) {
      remoteMediaClient.stop();
    }
  }
}
