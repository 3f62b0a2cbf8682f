// Stand-in for ExoPlayer 2's NotificationUtil (util.d0): posts a notification, or cancels it when
// null.
package com.google.android.exoplayer2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class d0 {
  private d0() {}

  /** setNotification */
  public static void b(Context context, int id, Notification notification) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notification != null) manager.notify(id, notification); else manager.cancel(id);
  }
}
