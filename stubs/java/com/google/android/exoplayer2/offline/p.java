// Stand-in for the default methods of ExoPlayer 2's DownloadManager.Listener (offline.p), as
// static bridges: each does nothing.
package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.scheduler.d;

public final class p {
  private p() {}

  /** onDownloadRemoved */
  public static void a(o.d listener, o manager, i download) {}

  /** onDownloadsPausedChanged */
  public static void b(o.d listener, o manager, boolean paused) {}

  /** onIdle */
  public static void c(o.d listener, o manager) {}

  /** onInitialized */
  public static void d(o.d listener, o manager) {}

  /** onRequirementsStateChanged */
  public static void e(o.d listener, o manager, d requirements, int notMetRequirements) {}

  /** onWaitingForRequirementsChanged */
  public static void f(o.d listener, o manager, boolean waiting) {}
}
