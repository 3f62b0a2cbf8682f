// Stand-in for the IMA SDK's Ad (an ad service, not rebuilt): an ad read from a VAST response.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
  String getAdId();

  String getTitle();

  /** Seconds. */
  double getDuration();

  AdPodInfo getAdPodInfo();

  /** kbps of the media file chosen. */
  int getVastMediaBitrate();

  String getCreativeId();

  String getAdSystem();

  String[] getAdWrapperSystems();

  String[] getAdWrapperIds();

  String[] getAdWrapperCreativeIds();

  /** MIME type of the media file chosen. */
  String getContentType();
}
