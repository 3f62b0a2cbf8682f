// Stand-in for ExoPlayer 2's Timeline (w3) and Timeline.Period (w3.b): the periods of the media
// the stand-in player has prepared, each with its start in the window.
package com.google.android.exoplayer2;

public final class w3 {
  static final w3 EMPTY = new w3(new long[0]);

  final long[] periodStartsMs;

  w3(long[] periodStartsMs) {
    this.periodStartsMs = periodStartsMs;
  }

  /** isEmpty */
  public boolean u() {
    return periodStartsMs.length == 0;
  }

  /** getPeriod(index, period) */
  public b j(int periodIndex, b period) {
    period.positionInWindowMs = periodStartsMs[periodIndex];
    return period;
  }

  public static final class b {
    long positionInWindowMs;

    public b() {}

    /** getPositionInWindowMs */
    public long q() {
      return positionInWindowMs;
    }
  }
}
