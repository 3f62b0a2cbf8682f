// Stand-in for ExoPlayer 2's PlatformScheduler (scheduler.c): a job id for the platform job
// scheduler; the stand-in download manager never waits for requirements, so nothing is scheduled.
package com.google.android.exoplayer2.scheduler;

import android.content.Context;

public final class c implements f {
  final int jobId;

  public c(Context context, int jobId) {
    this.jobId = jobId;
  }
}
