// Stand-in for the Google Cast framework's SessionManager: holds the current cast session and its
// listeners. The host connects and ends a device session (connectDevice, endCurrentSession); the
// listeners hear of it on the main looper.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class SessionManager {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
  private CastSession currentSession;
  private int sessionCount;

  SessionManager() {}

  public synchronized CastSession getCurrentCastSession() {
    return currentSession;
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    if (sessionClass == CastSession.class && !listeners.contains(listener)) {
      listeners.add((SessionManagerListener<CastSession>) listener);
    }
  }

  public synchronized <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    listeners.remove(listener);
  }

  /** Host side: a device was chosen; a session on it starts (ending any other). */
  public synchronized CastSession connectDevice() {
    endCurrentSession(true);
    final CastSession session = new CastSession();
    final String sessionId = "session-" + (++sessionCount);
    currentSession = session;
    final List<SessionManagerListener<CastSession>> due = new ArrayList<>(listeners);
    handler.post(() -> {
      for (SessionManagerListener<CastSession> listener : due) {
        listener.onSessionStarted(session, sessionId);
      }
    });
    return session;
  }

  public synchronized void endCurrentSession(boolean stopCasting) {
    final CastSession session = currentSession;
    if (session == null) {
      return;
    }
    currentSession = null;
    session.end(stopCasting);
    final List<SessionManagerListener<CastSession>> due = new ArrayList<>(listeners);
    handler.post(() -> {
      for (SessionManagerListener<CastSession> listener : due) {
        listener.onSessionEnded(session, 0);
      }
    });
  }
}
