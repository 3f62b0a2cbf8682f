/*
 * Runs offline media downloads as a service built on s. i hands out the download manager from
 * DownloadUtil after attaching a notification listener. j builds the ongoing notification, and m
 * returns a scheduler only when s0.a is at least 21. The listener posts a separate notification
 * for each download that reaches state code 3 or 4, numbering them upward from 2. Both the service
 * and the listener link their notifications to DownloadUtil.downloadServiceClass when that class
 * is set.
 */
package com.jalvilix.androidsdk.integration.downloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import com.jalvilix.androidsdk.ResourceStrings;
import com.jalvilix.androidsdk.integration.api.DownloadUtil;
import com.google.android.exoplayer2.offline.i;
import com.google.android.exoplayer2.offline.o;
import com.google.android.exoplayer2.offline.p;
import com.google.android.exoplayer2.offline.s;
import com.google.android.exoplayer2.scheduler.d;
import com.google.android.exoplayer2.scheduler.f;
import com.google.android.exoplayer2.util.d0;
import com.google.android.exoplayer2.util.s0;

import java.util.List;

/**
 * Offline media download service
 *
 */
public class DownloadService extends s {

    public DownloadService() {
        super(
                1,
                1000L,
                "download_channel",
                ResourceStrings.download_notification_channel_name,
                0);
    }

    // Provides the download manager with a notification listener attached
    @Override
    protected o i() {
        o downloadManager = DownloadUtil.getDownloadManager();
        com.google.android.exoplayer2.ui.o downloadNotificationHelper = DownloadUtil.getDownloadNotificationHelper(this);
        // The listener starts numbering at 2, and each later notification it posts takes the next
        // integer.
        downloadManager.b(new DownloadNotificationListener(this, downloadNotificationHelper, 2));
        return downloadManager;
    }

    // Builds the foreground progress notification
    @Override
    protected Notification j(
            List<i> downloads, int notMetRequirements) {

        PendingIntent pIntent = null;
        // If no target class is configured, pIntent stays null and the notification is built
        // without a tap action.
        if(DownloadUtil.downloadServiceClass != null) {
            Intent intent = new Intent(this, DownloadUtil.downloadServiceClass);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(intent);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with request code 0.
            pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return DownloadUtil.getDownloadNotificationHelper(this).e(
                this,
                android.R.drawable.stat_sys_download,
                pIntent,
                null,
                downloads,
                notMetRequirements);
    }

    // Provides the scheduler, available from API 21
    @Override
    @SuppressLint("MissingPermission")
    protected f m() {
        if (s0.a >= 21) {
            return new com.google.android.exoplayer2.scheduler.c(this, 1);
        }
        // Below 21 no scheduler is supplied.
        return null;
    }

    /**
     * Posts completion and failure notifications. Its other callbacks pass their arguments
     * unchanged to the matching static methods on p.
     */
    private static final class DownloadNotificationListener implements o.d {

        private final Context appContext;
        private final com.google.android.exoplayer2.ui.o notificationHelper;

        /**
         * Incremented after each posted notification, so every finished download gets its own id
         * instead of replacing the previous notification.
         */
        private int notificationId;

        public DownloadNotificationListener(
                Context context, com.google.android.exoplayer2.ui.o notificationHelper, int firstNotificationId) {
            // The application context is kept so the listener does not hold onto the service
            // instance.
            appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            notificationId = firstNotificationId;
        }

        @Override
        public void a(o downloadManager, boolean value) {
            p.b(this, downloadManager, value);
        }

        @Override
        public void b(o downloadManager, boolean value) {
            p.f(this, downloadManager, value);
        }

        @Override
        public void c(o downloadManager, i download, Exception finalException) {
            // Built the same way as in j, so a tap opens DownloadUtil.downloadServiceClass with
            // its parent stack.
            PendingIntent pIntent = null;
            if(DownloadUtil.downloadServiceClass != null) {
                Intent intent = new Intent(appContext, DownloadUtil.downloadServiceClass);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
                stackBuilder.addNextIntentWithParentStack(intent);
                pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            Notification notification;
            // Only codes 3 and 4 produce a notification, and both use download.a.a as the message
            // argument. Any other code returns early and leaves notificationId unchanged.
            switch (download.b) {
                case 3: // completed
                    notification = notificationHelper.a(
                            appContext,
                            android.R.drawable.stat_sys_download_done,
                            pIntent,
                            download.a.a);
                    break;
                case 4: // failed
                    notification = notificationHelper.b(
                            appContext,
                            android.R.drawable.stat_sys_download_done,
                            pIntent,
                            download.a.a);
                    break;
                default:
                    return;
            }
            // Posts under the current id, then advances it. The first finished download uses id 2,
            // the next uses 3.
            d0.b(appContext, notificationId++, notification);
        }

        @Override
        public void d(o downloadManager, d requirements, int failureReasons) {
            p.e(this, downloadManager, requirements, failureReasons);
        }

        @Override
        public void e(o downloadManager, i download) {
            p.a(this, downloadManager, download);
        }

        @Override
        public void f(o downloadManager) {
            p.c(this, downloadManager);
        }

        @Override
        public void g(o downloadManager) {
            p.d(this, downloadManager);
        }
    }
}
