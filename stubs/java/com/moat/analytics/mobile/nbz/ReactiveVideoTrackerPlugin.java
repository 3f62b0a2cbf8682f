// Stand-in for the Moat analytics SDK's ReactiveVideoTrackerPlugin (com.moat.analytics.mobile.nbz).
package com.moat.analytics.mobile.nbz;

public class ReactiveVideoTrackerPlugin {
  private final String partnerCode;

  public ReactiveVideoTrackerPlugin(String partnerCode) {
    this.partnerCode = partnerCode;
  }

  String getPartnerCode() {
    return partnerCode;
  }
}
