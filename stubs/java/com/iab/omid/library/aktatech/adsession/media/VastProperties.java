// Stand-in for the Open Measurement SDK's VastProperties
// (com.iab.omid.library.aktatech.adsession.media): skippability, autoplay and position of an ad.
package com.iab.omid.library.aktatech.adsession.media;

public final class VastProperties {
  private final boolean autoPlay;
  private final Position position;

  private VastProperties(boolean autoPlay, Position position) {
    this.autoPlay = autoPlay;
    this.position = position;
  }

  public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
    return new VastProperties(isAutoPlay, position);
  }

  @Override
  public String toString() {
    return "nonSkippable autoPlay=" + autoPlay + " " + position;
  }
}
