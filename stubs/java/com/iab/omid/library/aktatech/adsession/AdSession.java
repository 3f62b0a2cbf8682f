// Stand-in for the Open Measurement SDK's AdSession (com.iab.omid.library.aktatech.adsession),
// under the shrunk names the SDK calls: `c` finish, `d` registerAdView, `e` start. Calls are kept
// in Omid.CALLS; events are accepted only between start and finish.
package com.iab.omid.library.aktatech.adsession;

import android.view.View;
import com.iab.omid.library.aktatech.Omid;

public final class AdSession {
  private boolean started;
  private boolean finished;

  private AdSession() {}

  public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
    if (configuration == null || context == null) {
      throw new IllegalArgumentException("Configuration and context are required");
    }
    Omid.record("createAdSession", configuration, context);
    return new AdSession();
  }

  public synchronized void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
    checkNotFinished();
    Omid.record("addFriendlyObstruction", view != null ? view.getClass().getSimpleName() : null, purpose, reason);
  }

  /** finish */
  public synchronized void c() {
    if (!finished) {
      finished = true;
      Omid.record("finishSession");
    }
  }

  /** registerAdView */
  public synchronized void d(View adView) {
    checkNotFinished();
    Omid.record("registerAdView", adView != null ? adView.getClass().getSimpleName() : null);
  }

  /** start */
  public synchronized void e() {
    if (!started && !finished) {
      started = true;
      Omid.record("startSession");
    }
  }

  /** Throws unless the session is started and not finished: the state events need. */
  public synchronized void checkRunning() {
    checkNotFinished();
    if (!started) {
      throw new IllegalStateException("AdSession is not started");
    }
  }

  private void checkNotFinished() {
    if (finished) {
      throw new IllegalStateException("AdSession is finished");
    }
  }
}
