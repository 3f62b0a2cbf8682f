// Stand-in for Conviva's ConvivaAdAnalytics (com.conviva.sdk): calls are kept in
// ConvivaAnalytics.CALLS as "ad.name(arg, ...)"; nothing is sent.
package com.conviva.sdk;

import java.util.Map;

public class ConvivaAdAnalytics extends ConvivaExperienceAnalytics {
  ConvivaAdAnalytics() {
    super("ad");
  }

  public void setAdInfo(Map<String, Object> adInfo) {
    record("setAdInfo", adInfo);
  }

  public void reportAdLoaded(Map<String, Object> adInfo) {
    record("reportAdLoaded", adInfo);
  }

  public void reportAdStarted() {
    record("reportAdStarted");
  }

  public void reportAdEnded() {
    record("reportAdEnded");
  }

  public void reportAdSkipped() {
    record("reportAdSkipped");
  }

  public void reportAdError(String message, ConvivaSdkConstants.ErrorSeverity severity) {
    record("reportAdError", message, severity);
  }

  public void reportAdFailed(String message) {
    record("reportAdFailed", message);
  }

  public void reportAdMetric(String key, Object... values) {
    record("reportAdMetric", withValues(key, values));
  }
}
