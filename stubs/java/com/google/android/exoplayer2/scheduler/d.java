// Stand-in for ExoPlayer 2's Requirements (scheduler.d): the requirement flags f().
package com.google.android.exoplayer2.scheduler;

public final class d {
  private final int requirements;

  public d(int requirements) {
    this.requirements = requirements;
  }

  /** getRequirements */
  public int f() {
    return requirements;
  }
}
