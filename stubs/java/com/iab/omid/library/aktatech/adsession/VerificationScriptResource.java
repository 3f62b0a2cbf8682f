// Stand-in for the Open Measurement SDK's VerificationScriptResource
// (com.iab.omid.library.aktatech.adsession): a verification vendor's script URL and parameters.
package com.iab.omid.library.aktatech.adsession;

import java.net.URL;

public final class VerificationScriptResource {
  private final String vendorKey;
  private final URL resourceUrl;
  private final String parameters;

  private VerificationScriptResource(String vendorKey, URL resourceUrl, String parameters) {
    if (resourceUrl == null) {
      throw new IllegalArgumentException("No verification script URL");
    }
    this.vendorKey = vendorKey;
    this.resourceUrl = resourceUrl;
    this.parameters = parameters;
  }

  public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String parameters) {
    return new VerificationScriptResource(vendorKey, resourceUrl, parameters);
  }

  public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
    return new VerificationScriptResource(null, resourceUrl, null);
  }

  @Override
  public String toString() {
    return (vendorKey != null ? vendorKey + " " : "") + resourceUrl + (parameters != null ? " " + parameters : "");
  }
}
