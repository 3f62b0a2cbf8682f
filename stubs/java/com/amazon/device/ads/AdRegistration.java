// Stand-in for the Amazon Publisher Services (APS/DTB) SDK, an ad service that is not rebuilt.
// Keeps the app key and settings it was given.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
  private static String appKey;
  private static boolean loggingEnabled;
  private static boolean testMode;
  private static boolean geoLocation;
  private static MRAIDPolicy mraidPolicy;

  private AdRegistration() {}

  public static AdRegistration getInstance(String key, Context context) {
    appKey = key;
    return new AdRegistration();
  }

  public static String getAppKey() {
    return appKey;
  }

  public static void enableLogging(boolean enable) {
    loggingEnabled = enable;
  }

  public static void enableTesting(boolean enable) {
    testMode = enable;
  }

  public static boolean isTestMode() {
    return testMode;
  }

  public static void useGeoLocation(boolean enable) {
    geoLocation = enable;
  }

  public static void setMRAIDPolicy(MRAIDPolicy policy) {
    mraidPolicy = policy;
  }
}
