// Stand-in for ExoPlayer 2's DownloadNotificationHelper under its shrunk name o: builds the
// download progress, completed and failed notifications on its channel.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import com.google.android.exoplayer2.offline.i;
import java.util.List;

public class o {
  private final String channelId;

  public o(Context context, String channelId) {
    this.channelId = channelId;
  }

  /** buildProgressNotification: the mean percentage of the downloads that are under way. */
  public Notification e(Context context, int smallIcon, PendingIntent contentIntent, String message,
      List<i> downloads, int notMetRequirements) {
    float total = 0;
    int counted = 0;
    for (i download : downloads) {
      if (download.b == 2 && download.b() >= 0) {
        total += download.b();
        counted++;
      }
    }
    Notification.Builder builder = builder(context, smallIcon, contentIntent, message)
        .setOngoing(true)
        .setContentTitle(notMetRequirements != 0 ? "Waiting for network" : "Downloading");
    if (counted > 0) builder.setProgress(100, (int) (total / counted), false);
    else builder.setProgress(100, 0, true);
    return builder.build();
  }

  /** buildDownloadCompletedNotification */
  public Notification a(Context context, int smallIcon, PendingIntent contentIntent, String message) {
    return builder(context, smallIcon, contentIntent, message).setContentTitle("Download completed").build();
  }

  /** buildDownloadFailedNotification */
  public Notification b(Context context, int smallIcon, PendingIntent contentIntent, String message) {
    return builder(context, smallIcon, contentIntent, message).setContentTitle("Download failed").build();
  }

  private Notification.Builder builder(Context context, int smallIcon, PendingIntent contentIntent, String message) {
    return new Notification.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentIntent(contentIntent)
        .setContentText(message);
  }
}
