// Stand-in for the Open Measurement SDK's AdSessionConfiguration
// (com.iab.omid.library.aktatech.adsession): who owns the impression and media events.
package com.iab.omid.library.aktatech.adsession;

public final class AdSessionConfiguration {
  private final String description;

  private AdSessionConfiguration(String description) {
    this.description = description;
  }

  public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
      Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
    if (creativeType == null || impressionType == null || impressionOwner == null) {
      throw new IllegalArgumentException("Creative type, impression type and impression owner are required");
    }
    return new AdSessionConfiguration(creativeType + " " + impressionType + " " + impressionOwner + "/" + mediaEventsOwner);
  }

  @Override
  public String toString() {
    return description;
  }
}
