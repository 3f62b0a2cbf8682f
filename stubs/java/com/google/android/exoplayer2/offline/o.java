// Stand-in for ExoPlayer 2's DownloadManager (offline.o) and its Listener (o.d, under the shrunk
// names the code overrides). It keeps its downloads in its database's download index; on start it
// opens the index on its executor, then tells its listeners on the main looper that it is
// initialized and idle. A download added (addDownload, as the download service does for a caller's
// request) runs on the executor: queued, then downloading (the request's URI read through the
// upstream data source into the cache under its custom cache key, else its URI; the bytes so far in
// the index), then completed or failed; each state goes to the listeners on the main looper. A
// removed download loses its cache data and index row, and the listeners hear of it.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.exoplayer2.upstream.cache.b;
import com.google.android.exoplayer2.upstream.g0;
import com.google.android.exoplayer2.upstream.x;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class o {
  private final DownloadIndex index;
  private final b cache;
  private final g0.b upstreamFactory;
  private final Executor executor;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<d> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean initialized;
  private volatile boolean released;

  public o(Context context, com.google.android.exoplayer2.database.b databaseProvider, b cache,
      g0.b upstreamFactory, Executor executor) {
    index = new DownloadIndex(databaseProvider);
    this.cache = cache;
    this.upstreamFactory = upstreamFactory;
    this.executor = executor;
    executor.execute(() -> {
      try {
        index.ensureTable();
      } catch (IOException e) {
        android.util.Log.w("DownloadManager", "Download index unavailable", e);
      }
      main.post(() -> {
        if (released) return;
        initialized = true;
        for (d listener : listeners) listener.g(this);
        for (d listener : listeners) listener.f(this);
      });
    });
  }

  /** addListener */
  public void b(d listener) {
    listeners.add(listener);
  }

  /** getDownloadIndex */
  public DownloadIndex d() {
    return index;
  }

  /** isInitialized */
  public boolean j() {
    return initialized;
  }

  public void addDownload(r request) {
    executor.execute(() -> {
      String key = request.g != null ? request.g : request.c.toString();
      File file = cache.getCacheFile(key);
      long bytes = 0;
      changed(new i(request, 0, -1, 0), null);
      changed(new i(request, 2, -1, 0), null);
      try (InputStream in = upstreamFactory.createDataSource().open(new x(request.c))) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
            bytes += read;
            index.put(new i(request, 2, -1, bytes));
          }
        }
        changed(new i(request, 3, bytes, bytes), null);
      } catch (IOException e) {
        file.delete();
        changed(new i(request, 4, -1, bytes), e);
      }
    });
  }

  public void removeDownload(String id) {
    executor.execute(() -> {
      try (k cursor = index.a()) {
        while (cursor.moveToNext()) {
          i download = cursor.n0();
          if (!download.a.a.equals(id)) continue;
          cache.getCacheFile(download.a.g != null ? download.a.g : download.a.c.toString()).delete();
          index.remove(id);
          main.post(() -> {
            for (d listener : listeners) listener.e(this, download);
          });
        }
      } catch (IOException e) {
        android.util.Log.w("DownloadManager", "Download index unavailable", e);
      }
    });
  }

  private void changed(i download, Exception error) {
    try {
      index.put(download);
    } catch (IOException e) {
      android.util.Log.w("DownloadManager", "Download index unavailable", e);
    }
    main.post(() -> {
      if (released) return;
      for (d listener : listeners) listener.c(this, download, error);
    });
  }

  /** release */
  public void u() {
    released = true;
    listeners.clear();
  }

  public interface d {
    /** onDownloadsPausedChanged */
    default void a(o manager, boolean paused) {
      p.b(this, manager, paused);
    }

    /** onWaitingForRequirementsChanged */
    default void b(o manager, boolean waiting) {
      p.f(this, manager, waiting);
    }

    /** onDownloadChanged */
    default void c(o manager, i download, Exception finalException) {}

    /** onRequirementsStateChanged */
    default void d(o manager, com.google.android.exoplayer2.scheduler.d requirements, int notMetRequirements) {
      p.e(this, manager, requirements, notMetRequirements);
    }

    /** onDownloadRemoved */
    default void e(o manager, i download) {
      p.a(this, manager, download);
    }

    /** onIdle */
    default void f(o manager) {
      p.c(this, manager);
    }

    /** onInitialized */
    default void g(o manager) {
      p.d(this, manager);
    }
  }
}
