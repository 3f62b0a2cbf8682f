// Stand-in for the Adobe Experience Platform Mobile SDK's Analytics extension (com.adobe.marketing.mobile).
package com.adobe.marketing.mobile;

public final class Analytics {
  private Analytics() {}

  public static void registerExtension() throws InvalidInitException {
    MobileCore.registerExtension("Analytics");
  }
}
