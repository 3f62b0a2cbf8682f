/*
 * Holds process-wide static download state for every caller: a service class, a download manager
 * and one lazily created notification helper. Subclasses supply release().
 */
package com.jalvilix.androidsdk.integration.api;

import android.content.Context;

import com.google.android.exoplayer2.offline.o;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;

@SuppressWarnings({"EmptyMethod", "WeakerAccess", "unused", "SameReturnValue"})
public abstract class DownloadUtil {

    public static Class<?> downloadServiceClass;
    // This field is null until something assigns it, and getDownloadManager returns it unchanged.
    protected static o downloadManager;
    private static DownloadNotificationHelper downloadNotificationHelper;

    public static o getDownloadManager() {
        return downloadManager;
    }

    // The method is synchronized on the class, so two threads can't both build a helper. The first
    // caller's context creates it on channel id "download_channel", and any context passed later
    // is ignored.
    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        if (downloadNotificationHelper == null) {
            downloadNotificationHelper =
                    new DownloadNotificationHelper(context, "download_channel");
        }
        return downloadNotificationHelper;
    }

    public abstract void release();
}
