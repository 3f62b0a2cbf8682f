// Stand-in for the Adobe Experience Platform Mobile SDK's InvalidInitException: an extension
// registered before MobileCore has an application.
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
  public InvalidInitException(String message) {
    super(message);
  }
}
