// Stand-in for the Google Cast framework's SessionManagerListener: every callback has an empty
// default body, as the SDK implements none of them.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
  default void onSessionStarted(T session, String sessionId) {}

  default void onSessionEnded(T session, int error) {}
}
