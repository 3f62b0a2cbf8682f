// Stand-in for the Adobe Experience Platform Mobile SDK's Identity extension (com.adobe.marketing.mobile).
package com.adobe.marketing.mobile;

public final class Identity {
  private Identity() {}

  public static void registerExtension() throws InvalidInitException {
    MobileCore.registerExtension("Identity");
  }
}
