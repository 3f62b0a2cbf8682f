// Stand-in for the Open Measurement SDK's MediaEvents (com.iab.omid.library.aktatech.adsession.media),
// under the shrunk names the SDK calls: `b` bufferFinish, `c` bufferStart, `d` complete,
// `h` firstQuartile, `i` midpoint, `j` pause, `k` resume, `l` skipped, `n` thirdQuartile. Calls are
// kept in Omid.CALLS; each needs a started, unfinished session.
package com.iab.omid.library.aktatech.adsession.media;

import com.iab.omid.library.aktatech.Omid;
import com.iab.omid.library.aktatech.adsession.AdSession;

public final class MediaEvents {
  private final AdSession adSession;

  private MediaEvents(AdSession adSession) {
    this.adSession = adSession;
  }

  public static MediaEvents createMediaEvents(AdSession adSession) {
    if (adSession == null) {
      throw new IllegalArgumentException("AdSession is null");
    }
    return new MediaEvents(adSession);
  }

  private void event(String name, Object... args) {
    adSession.checkRunning();
    Omid.record(name, args);
  }

  public void start(float duration, float mediaPlayerVolume) {
    event("start", duration, mediaPlayerVolume);
  }

  public void volumeChange(float mediaPlayerVolume) {
    event("volumeChange", mediaPlayerVolume);
  }

  public void adUserInteraction(InteractionType interactionType) {
    event("adUserInteraction", interactionType);
  }

  /** bufferFinish */
  public void b() {
    event("bufferFinish");
  }

  /** bufferStart */
  public void c() {
    event("bufferStart");
  }

  /** complete */
  public void d() {
    event("complete");
  }

  /** firstQuartile */
  public void h() {
    event("firstQuartile");
  }

  /** midpoint */
  public void i() {
    event("midpoint");
  }

  /** pause */
  public void j() {
    event("pause");
  }

  /** resume */
  public void k() {
    event("resume");
  }

  /** skipped */
  public void l() {
    event("skipped");
  }

  /** thirdQuartile */
  public void n() {
    event("thirdQuartile");
  }
}
