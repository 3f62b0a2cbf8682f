// Stand-in for the Google Cast framework's SessionManagerListener: the session start, resume and end
// the SessionManager reports, each with an empty default body.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
  default void onSessionStarted(T session, String sessionId) {}

  default void onSessionResumed(T session, boolean wasSuspended) {}

  default void onSessionEnded(T session, int error) {}
}
