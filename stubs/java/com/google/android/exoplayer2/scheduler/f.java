// Stand-in for ExoPlayer 2's Scheduler (scheduler.f): what restarts the download service when its
// requirements are met.
package com.google.android.exoplayer2.scheduler;

public interface f {}
