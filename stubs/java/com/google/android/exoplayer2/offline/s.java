// Stand-in for ExoPlayer 2's DownloadService (offline.s): a service that creates its notification
// channel, takes its download manager (i()) and scheduler (m()) from the subclass, hands the manager
// the downloads a caller adds or removes (sendAddDownload, sendRemoveDownload: the request travels
// as intent extras), and while any download is under way keeps itself in the foreground with the
// subclass's notification (j()), refreshed every update interval.
package com.google.android.exoplayer2.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.google.android.exoplayer2.scheduler.f;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class s extends Service {
  private static final String ACTION_INIT = "com.google.android.exoplayer.downloadService.action.INIT";
  private static final String ACTION_ADD_DOWNLOAD = "download.add";
  private static final String ACTION_REMOVE_DOWNLOAD = "download.remove";

  private final int foregroundNotificationId;
  private final long updateIntervalMs;
  private final String channelId;
  private final int channelNameResourceId;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private o downloadManager;
  private f scheduler;

  protected s(int foregroundNotificationId, long updateIntervalMs, String channelId,
      int channelNameResourceId, int channelDescriptionResourceId) {
    this.foregroundNotificationId = foregroundNotificationId;
    this.updateIntervalMs = updateIntervalMs;
    this.channelId = channelId;
    this.channelNameResourceId = channelNameResourceId;
  }

  /** getDownloadManager */
  protected abstract o i();

  /** getForegroundNotification */
  protected abstract Notification j(List<i> downloads, int notMetRequirements);

  /** getScheduler */
  protected abstract f m();

  /** start */
  public static void t(Context context, Class<? extends s> service) {
    context.startService(new Intent(context, service).setAction(ACTION_INIT));
  }

  /** startForeground */
  public static void u(Context context, Class<? extends s> service) {
    context.startForegroundService(new Intent(context, service).setAction(ACTION_INIT));
  }

  public static void sendAddDownload(Context context, Class<? extends s> service, r request, boolean foreground) {
    send(context, new Intent(context, service).setAction(ACTION_ADD_DOWNLOAD).putExtra("id", request.a)
        .putExtra("uri", request.c.toString()).putExtra("mime_type", request.d).putExtra("key_set_id", request.f)
        .putExtra("custom_cache_key", request.g).putExtra("data", request.h), foreground);
  }

  public static void sendRemoveDownload(Context context, Class<? extends s> service, String id, boolean foreground) {
    send(context, new Intent(context, service).setAction(ACTION_REMOVE_DOWNLOAD).putExtra("id", id), foreground);
  }

  private static void send(Context context, Intent intent, boolean foreground) {
    if (foreground) context.startForegroundService(intent); else context.startService(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (channelId != null && Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel(
          channelId, getString(channelNameResourceId), NotificationManager.IMPORTANCE_LOW));
    }
    downloadManager = i();
    scheduler = m();
    if (downloadManager != null) {
      downloadManager.b(new o.d() {
        @Override
        public void c(o manager, i download, Exception finalException) {
          updateForeground();
        }
      });
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (downloadManager != null && ACTION_ADD_DOWNLOAD.equals(action)) {
      downloadManager.addDownload(new r(intent.getStringExtra("id"), Uri.parse(intent.getStringExtra("uri")),
          intent.getStringExtra("mime_type"), intent.getByteArrayExtra("key_set_id"),
          intent.getStringExtra("custom_cache_key"), intent.getByteArrayExtra("data")));
    } else if (downloadManager != null && ACTION_REMOVE_DOWNLOAD.equals(action)) {
      downloadManager.removeDownload(intent.getStringExtra("id"));
    }
    updateForeground();
    return START_STICKY;
  }

  private void updateForeground() {
    handler.removeCallbacksAndMessages(null);
    List<i> active = new ArrayList<>();
    if (downloadManager != null) {
      try (k cursor = downloadManager.d().a()) {
        while (cursor.moveToNext()) {
          i download = cursor.n0();
          if (download.b == 2) active.add(download);
        }
      } catch (IOException e) {
        android.util.Log.w("DownloadService", "Download index unavailable", e);
      }
    }
    if (active.isEmpty()) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      return;
    }
    startForeground(foregroundNotificationId, j(active, 0));
    handler.postDelayed(this::updateForeground, updateIntervalMs);
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
