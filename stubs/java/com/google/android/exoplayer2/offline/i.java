// Stand-in for ExoPlayer 2's Download (offline.i): request a, state b (0 queued, 1 stopped,
// 2 downloading, 3 completed, 4 failed, 5 removing, 7 restarting), content length e (-1 unknown),
// bytes downloaded a() and percentage b() (-1 when the length is unknown).
package com.google.android.exoplayer2.offline;

public final class i {
  public final r a;
  public final int b;
  public final long e;
  private final long bytesDownloaded;

  public i(r request, int state, long contentLength, long bytesDownloaded) {
    a = request;
    b = state;
    e = contentLength;
    this.bytesDownloaded = bytesDownloaded;
  }

  public long a() {
    return bytesDownloaded;
  }

  public float b() {
    return e > 0 ? bytesDownloaded * 100f / e : -1f;
  }
}
