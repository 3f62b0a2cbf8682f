// Stand-in for the Google Cast framework's CastContext (com.google.android.gms.cast.framework): one
// per process, with the session manager and the receiver app id. A device is not rebuilt: a
// session starts when the host calls SessionManager.connectDevice.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
  private static CastContext sharedInstance;

  private final SessionManager sessionManager = new SessionManager();
  private String receiverApplicationId;

  private CastContext() {}

  public static synchronized CastContext getSharedInstance(Context context) {
    if (sharedInstance == null) {
      sharedInstance = new CastContext();
    }
    return sharedInstance;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public void setReceiverApplicationId(String applicationId) {
    receiverApplicationId = applicationId;
  }

  public String getReceiverApplicationId() {
    return receiverApplicationId;
  }
}
