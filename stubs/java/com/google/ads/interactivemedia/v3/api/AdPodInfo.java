// Stand-in for the IMA SDK's AdPodInfo (an ad service, not rebuilt): where an ad stands in its pod.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
  int getPodIndex();

  int getTotalAds();

  /** Seconds. */
  double getMaxDuration();

  /** Seconds into the content: 0 preroll, -1 postroll. */
  double getTimeOffset();

  /** 1-based. */
  int getAdPosition();
}
