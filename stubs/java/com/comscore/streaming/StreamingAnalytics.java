// Stand-in for comScore's StreamingAnalytics (com.comscore.streaming): calls are kept in
// com.comscore.Analytics.CALLS; nothing is sent.
package com.comscore.streaming;

import com.comscore.Analytics;

public class StreamingAnalytics {
  public void setImplementationId(String id) {
    Analytics.record("setImplementationId", id);
  }

  public void setProjectId(String id) {
    Analytics.record("setProjectId", id);
  }

  public void createPlaybackSession() {
    Analytics.record("createPlaybackSession");
  }

  public void setMetadata(ContentMetadata metadata) {
    Analytics.record("setMetadata", metadata);
  }

  public void setMetadata(AdvertisementMetadata metadata) {
    Analytics.record("setMetadata", metadata);
  }

  public void notifyPlay() {
    Analytics.record("notifyPlay");
  }

  public void notifyEnd() {
    Analytics.record("notifyEnd");
  }
}
