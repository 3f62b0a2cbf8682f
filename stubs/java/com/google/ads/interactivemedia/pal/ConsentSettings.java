// Stand-in for Google PAL's ConsentSettings (an ad service, not rebuilt): built with no settings.
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
  private ConsentSettings() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private Builder() {}

    public ConsentSettings build() {
      return new ConsentSettings();
    }
  }
}
