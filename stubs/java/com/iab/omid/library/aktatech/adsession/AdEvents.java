// Stand-in for the Open Measurement SDK's AdEvents (com.iab.omid.library.aktatech.adsession):
// `b` is the shrunk name for impressionOccurred. Calls are kept in Omid.CALLS.
package com.iab.omid.library.aktatech.adsession;

import com.iab.omid.library.aktatech.Omid;
import com.iab.omid.library.aktatech.adsession.media.VastProperties;

public final class AdEvents {
  private final AdSession adSession;

  private AdEvents(AdSession adSession) {
    this.adSession = adSession;
  }

  public static AdEvents createAdEvents(AdSession adSession) {
    if (adSession == null) {
      throw new IllegalArgumentException("AdSession is null");
    }
    return new AdEvents(adSession);
  }

  public void loaded(VastProperties vastProperties) {
    adSession.checkRunning();
    Omid.record("loaded", vastProperties);
  }

  /** impressionOccurred */
  public void b() {
    adSession.checkRunning();
    Omid.record("impressionOccurred");
  }
}
