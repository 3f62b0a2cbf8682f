// Stand-in for the Open Measurement SDK's AdSessionContext
// (com.iab.omid.library.aktatech.adsession): the partner, the OM service script and the
// verification scripts of a native ad session.
package com.iab.omid.library.aktatech.adsession;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
  private final Partner partner;
  private final List<VerificationScriptResource> verificationScripts;

  private AdSessionContext(Partner partner, List<VerificationScriptResource> verificationScripts) {
    this.partner = partner;
    this.verificationScripts = verificationScripts;
  }

  public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
      List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
    if (partner == null) {
      throw new IllegalArgumentException("Partner is null");
    }
    if (omidJsScriptContent == null) {
      throw new IllegalArgumentException("OM SDK JS script content is null");
    }
    if (verificationScriptResources == null) {
      throw new IllegalArgumentException("VerificationScriptResources is null");
    }
    return new AdSessionContext(partner, new ArrayList<>(verificationScriptResources));
  }

  @Override
  public String toString() {
    return partner + " " + verificationScripts;
  }
}
