// Stand-in for the Adobe Experience Platform Mobile SDK's MediaTracker (com.adobe.marketing.mobile):
// each call is kept in MobileCore.CALLS as "name(arg, ...)"; nothing is sent.
package com.adobe.marketing.mobile;

import java.util.Map;

public class MediaTracker {
  MediaTracker() {}

  public void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData) {
    MobileCore.record("trackSessionStart", mediaInfo, contextData);
  }

  public void trackSessionEnd() {
    MobileCore.record("trackSessionEnd");
  }

  public void trackPlay() {
    MobileCore.record("trackPlay");
  }

  public void trackPause() {
    MobileCore.record("trackPause");
  }

  public void trackComplete() {
    MobileCore.record("trackComplete");
  }

  public void trackError(String errorId) {
    MobileCore.record("trackError", errorId);
  }

  public void trackEvent(Media.Event event, Map<String, Object> info, Map<String, String> data) {
    MobileCore.record("trackEvent", event, info, data);
  }

  public void updateQoEObject(Map<String, Object> qoeObject) {
    MobileCore.record("updateQoEObject", qoeObject);
  }

  public void updateCurrentPlayhead(double time) {
    MobileCore.record("updateCurrentPlayhead", time);
  }
}
