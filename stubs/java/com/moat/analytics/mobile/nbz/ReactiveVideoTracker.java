// Stand-in for the Moat analytics SDK's ReactiveVideoTracker (com.moat.analytics.mobile.nbz):
// calls are kept in MoatFactory.CALLS; nothing is sent.
package com.moat.analytics.mobile.nbz;

import android.view.View;
import java.util.Map;
import java.util.TreeMap;

public class ReactiveVideoTracker {
  ReactiveVideoTracker() {}

  public void trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
    MoatFactory.record("trackVideoAd", adIds != null ? new TreeMap<>(adIds) : null, duration,
        view != null ? view.getClass().getSimpleName() : null);
  }

  public void dispatchEvent(MoatAdEvent event) {
    MoatFactory.record("dispatchEvent", event);
  }

  public void setPlayerVolume(Double volume) {
    MoatFactory.record("setPlayerVolume", volume);
  }

  public void stopTracking() {
    MoatFactory.record("stopTracking");
  }
}
