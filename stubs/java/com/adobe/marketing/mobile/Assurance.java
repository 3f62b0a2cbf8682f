// Stand-in for the Adobe Experience Platform Mobile SDK's Assurance extension (com.adobe.marketing.mobile).
package com.adobe.marketing.mobile;

public final class Assurance {
  private Assurance() {}

  public static void registerExtension() throws InvalidInitException {
    MobileCore.registerExtension("Assurance");
  }
}
