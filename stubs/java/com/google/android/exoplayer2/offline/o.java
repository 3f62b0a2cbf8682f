// Stand-in for ExoPlayer 2's DownloadManager (offline.o) and its Listener (o.d, under the shrunk
// names the code overrides). It keeps its downloads in its database's download index; on start it
// opens the index on its executor, then tells its listeners on the main looper that it is
// initialized and idle. Nothing in the code adds a download, so it starts none.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.exoplayer2.upstream.cache.b;
import com.google.android.exoplayer2.upstream.g0;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class o {
  private final DownloadIndex index;
  private final List<d> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean initialized;
  private volatile boolean released;

  public o(Context context, com.google.android.exoplayer2.database.b databaseProvider, b cache,
      g0.b upstreamFactory, Executor executor) {
    index = new DownloadIndex(databaseProvider);
    Handler main = new Handler(Looper.getMainLooper());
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
