// Stand-in for Conviva's ConvivaVideoAnalytics (com.conviva.sdk): calls are kept in
// ConvivaAnalytics.CALLS as "video.name(arg, ...)". A playback request opens a session (ids count
// from 1), its end closes it; without one the id is -2.
package com.conviva.sdk;

import java.util.Map;

public class ConvivaVideoAnalytics extends ConvivaExperienceAnalytics {
  private static final int NO_SESSION = -2;
  private static int lastSessionId;

  private int sessionId = NO_SESSION;

  ConvivaVideoAnalytics() {
    super("video");
  }

  public void setCallback(ICallback callback) {
    record("setCallback", callback != null ? "set" : null);
  }

  public void setPlayerInfo(Map<String, Object> playerInfo) {
    record("setPlayerInfo", playerInfo);
  }

  public void setContentInfo(Map<String, Object> contentInfo) {
    record("setContentInfo", contentInfo);
  }

  public void reportPlaybackRequested(Map<String, Object> contentInfo) {
    synchronized (ConvivaVideoAnalytics.class) {
      sessionId = ++lastSessionId;
    }
    record("reportPlaybackRequested", contentInfo);
  }

  public void reportPlaybackEnded() {
    sessionId = NO_SESSION;
    record("reportPlaybackEnded");
  }

  public void reportPlaybackError(String message, ConvivaSdkConstants.ErrorSeverity severity) {
    record("reportPlaybackError", message, severity);
  }

  public void reportPlaybackMetric(String key, Object... values) {
    record("reportPlaybackMetric", withValues(key, values));
  }

  public void reportAdBreakStarted(ConvivaSdkConstants.AdPlayer adPlayer, ConvivaSdkConstants.AdType adType) {
    record("reportAdBreakStarted", adPlayer, adType);
  }

  public void reportAdBreakEnded() {
    record("reportAdBreakEnded");
  }

  public int getSessionId() {
    return sessionId;
  }

  @Override
  public void release() {
    sessionId = NO_SESSION;
    super.release();
  }
}
