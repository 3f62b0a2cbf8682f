/*
 * Tracks offline downloads for the SDK. The constructor builds a database provider, an HTTP data
 * source factory and a static cache, passes them with a six-thread pool to downloadManager, and
 * registers this object for its callbacks. It then loads stored downloads on a background
 * executor. The downloads map, guarded by its own monitor, is filled by that load and overwritten
 * by the c callback, and buildMediaItem reads it to rebuild a playable item. Callbacks publish SDK
 * events, and release runs the optional Worker before releasing downloadManager.
 */
package com.jalvilix.androidsdk.integration.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.api.DownloadUtil;
import com.jalvilix.androidsdk.integration.downloader.DownloadService;
import com.jalvilix.androidsdk.integration.models.DownloadStatus;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.exoplayer2.b2;
import com.google.android.exoplayer2.offline.i;
import com.google.android.exoplayer2.offline.k;
import com.google.android.exoplayer2.offline.o;
import com.google.android.exoplayer2.offline.s;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.c0;
import com.google.android.exoplayer2.upstream.cache.r;
import com.google.android.exoplayer2.upstream.cache.t;
import com.google.android.exoplayer2.upstream.g0;
import com.google.android.exoplayer2.v2;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class DownloadApiImpl extends DownloadUtil implements o.d {
    /**
     * Static and created once by getDownloadCache, so every DownloadApiImpl in the process shares
     * one cache instance and directory.
     */
    public static com.google.android.exoplayer2.upstream.cache.b downloadCache;

    /**
     * Two threads used only for the background query of stored downloads.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Cached by getDownloadDirectory, which is synchronized so that concurrent first calls settle
     * on one directory.
     */
    private File downloadDir;
    private com.google.android.exoplayer2.database.b databaseProvider;
    private g0.b dataSourceFactory;

    /*
     * This map holds the download states for items managed by JalvilixSDK
     */
    private final HashMap<String, i> downloads = new HashMap<>();

    /**
     * Optional hook that release runs first. When it is null, nothing runs.
     */
    private Worker callback;

    public DownloadApiImpl(Context context) {
        // Each getter builds its object only when the field is still null, so getDownloadCache
        // reuses the provider created here.
        databaseProvider = this.getDatabaseProvider(context);
        dataSourceFactory = this.getHttpDataSourceFactory();
        downloadCache = this.getDownloadCache(context);
        downloadManager = new o(
                context,
                databaseProvider,
                downloadCache,
                dataSourceFactory,
                Executors.newFixedThreadPool(6));

        // Registration comes before the stored downloads load, so a state change can be recorded
        // while the query runs. queryDownloads then keeps that newer entry.
        downloadManager.b(this);

        loadDownloads();

        try {
            s.t(context, DownloadService.class);
        } catch (IllegalStateException e) {
            s.u(context, DownloadService.class);
        }

    }

    /**
     * unmarshall leaves the position at the end of the data, so it is reset to 0 before
     * readBundle. The parcel is recycled once the Bundle is read.
     */
    private Bundle bundleFromBytes(byte[] data) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        Bundle b = parcel.readBundle(DownloadApiImpl.class.getClassLoader());
        parcel.recycle();
        return b;
    }

    /**
     * Lazily creates the shared cache in a downloads subfolder of the download directory.
     */
    private com.google.android.exoplayer2.upstream.cache.b getDownloadCache(Context context) {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(context), "downloads");
            downloadCache = new t(downloadContentDirectory, new r(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    /**
     * Returns at once. The FutureTask is not kept, so no caller can wait for the load, and query
     * failures appear only in the log.
     */
    private void loadDownloads() {
        /*
         * Stored downloads are queried in the background.
         */
        FutureTask<Boolean> result = new FutureTask<>(() -> queryDownloads());
        executor.execute(result);
    }

    private com.google.android.exoplayer2.database.b getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new com.google.android.exoplayer2.database.c(context);
        }
        return databaseProvider;
    }

    /**
     * The cursor is closed by try-with-resources. The method returns true even when the query
     * throws IOException.
     */
    private Boolean queryDownloads() {
        try (k downloadsCursor = downloadManager.d().a()) {
            while (downloadsCursor.moveToNext()) {
                i download = downloadsCursor.n0();
                // An entry already stored by a later state change is kept.
                synchronized (downloads) {
                    downloads.putIfAbsent(download.a.a, download);
                }
            }
        } catch (IOException e) {
            Logger.logWarning("DownloadAPIImpl", "Failed to query downloads" + e.getMessage());
        }

        return true;
    }

    /**
     * Prefers app-specific external storage. It falls back to internal files when
     * getExternalFilesDir returns null, as it does when shared storage is unavailable.
     */
    private synchronized File getDownloadDirectory(Context context) {
        if (downloadDir == null) {
            downloadDir = context.getExternalFilesDir(null);
            if (downloadDir == null) {
                downloadDir = context.getFilesDir();
            }
        }
        return downloadDir;
    }

    @Override
    public void a(o downloadManager, boolean isInitialized) {
        SdkInfo.publishSdkEvent(PlayerEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, "Offline", null);
    }

    @Override
    public void b(o downloadManager, boolean waitingForRequirements) {
        Logger.logDebug("DownloadAPIImpl", "onWaitingForRequirementsChanged: " + waitingForRequirements);
    }

    /**
     * Overwrites any entry for the same id, so buildMediaItem reads the latest reported state.
     */
    @Override
    public void c(o downloadManager, i download, Exception finalException) {
        synchronized (downloads) {
            downloads.put(download.a.a, download);
        }
        SdkInfo.publishSdkEvent(PlayerEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, "Offline", null);
    }

    @Override
    public void d(o downloadManager, com.google.android.exoplayer2.scheduler.d requirement, int stopReason) {
        Logger.logDebug("DownloadAPIImpl", "onRequirementsStateChanged: " + requirement.f());
    }

    @Override
    public void e(o downloadManager, i download) {
        Bundle extras = new Bundle();

        DownloadStatus offlineMediaStatus = new DownloadStatus(download);
        extras.putString("offlineVideo", offlineMediaStatus.toString());
        SdkInfo.publishSdkEvent(PlayerEvent.OFFLINE_VIDEO_DOWNLOAD_REMOVED, "Offline", extras);
        Logger.logDebug("DownloadAPIImpl", "Is Removed: " + offlineMediaStatus.assetId);
    }

    @Override
    public void f(o downloadManager) {
        Logger.logDebug("DownloadAPIImpl", "onIdle:");
    }

    @Override
    public void g(o downloadManager) {
        Logger.logDebug("DownloadAPIImpl", "Is initialize: " + downloadManager.j());
    }

    /**
     * Runs callback, if set, before releasing downloadManager.
     */
    @Override
    public void release() {
        if (callback != null) callback.run();
        if (downloadManager != null) {
            downloadManager.u();
        }
    }

    /**
     * Rebuilds a playable item from a stored download found by contentId. Its stored bytes are
     * decoded with bundleFromBytes to obtain metadata, and the request's fields are copied onto a
     * builder. Returns null when the id is unknown.
     */
    public u2 buildMediaItem(String contentId) {
        try {
            i download;
            synchronized (downloads) {
                download = downloads.get(contentId);
            }
            if (download == null) return null;
            com.google.android.exoplayer2.offline.r download_request = download.a;
            Bundle dasm = bundleFromBytes(download.a.h);
            v2 mediaMetadata = u2.i.a(dasm).e_3;
            u2.f.a builder = new u2.f.a(b2.d);
            builder.j(download_request.f);
            builder.m(false);
            u2.f clipping_properties = builder.i();
            u2.c mediaItemBuilder = download.a.c().b();
            mediaItemBuilder.f(download_request.a);
            mediaItemBuilder.l(download_request.c);
            mediaItemBuilder.c(download_request.g);
            mediaItemBuilder.h(download_request.d);
            mediaItemBuilder.i(download_request.e_3);
            mediaItemBuilder.d(clipping_properties);
            mediaItemBuilder.g(mediaMetadata);

            return mediaItemBuilder.a();

        } catch (Exception e) {
            // Any exception from decoding or building yields null instead of propagating.
            return null;
        }
    }

    /**
     * Built once. The first call installs a process-wide default CookieManager that accepts
     * cookies only from the original server, which applies to every HttpURLConnection in the app.
     */
    public g0.b getHttpDataSourceFactory() {
        if (dataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            c0.b userAgent = new c0.b();
            userAgent.g(HttpUtil.buildUserAgent());
            userAgent.c(true);
            dataSourceFactory = userAgent;
        }

        return dataSourceFactory;
    }

    /**
     * Inner abstract class. An instance held in callback is run when release is called.
     */
    public abstract class Worker {

        public abstract void run();

    }
}
