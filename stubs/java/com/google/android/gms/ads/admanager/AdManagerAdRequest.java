// Stand-in for Google Mobile Ads' AdManagerAdRequest, an ad service that is not rebuilt: a holder
// of custom targeting.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public class AdManagerAdRequest {
  private final Bundle customTargeting;

  private AdManagerAdRequest(Bundle customTargeting) {
    this.customTargeting = customTargeting;
  }

  public Bundle getCustomTargeting() {
    return customTargeting;
  }

  public static class Builder {
    private final Bundle customTargeting = new Bundle();

    public Builder addCustomTargeting(String key, String value) {
      customTargeting.putString(key, value);
      return this;
    }

    public AdManagerAdRequest build() {
      return new AdManagerAdRequest(new Bundle(customTargeting));
    }
  }
}
