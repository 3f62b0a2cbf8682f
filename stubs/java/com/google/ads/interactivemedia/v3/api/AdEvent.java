// Stand-in for the IMA SDK's AdEvent, AdEventType and AdEventListener (an ad service, not
// rebuilt).
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
  AdEventType getType();

  /** The ad the event is about; null for pod-level events. */
  Ad getAd();

  enum AdEventType {
    AD_BREAK_READY,
    AD_BREAK_STARTED,
    AD_BREAK_ENDED,
    AD_BUFFERING,
    AD_PERIOD_STARTED,
    AD_PERIOD_ENDED,
    AD_PROGRESS,
    ALL_ADS_COMPLETED,
    CLICKED,
    COMPLETED,
    CONTENT_PAUSE_REQUESTED,
    CONTENT_RESUME_REQUESTED,
    FIRST_QUARTILE,
    LOADED,
    MIDPOINT,
    PAUSED,
    RESUMED,
    SKIPPED,
    STARTED,
    TAPPED,
    THIRD_QUARTILE
  }

  interface AdEventListener {
    void onAdEvent(AdEvent event);
  }
}
