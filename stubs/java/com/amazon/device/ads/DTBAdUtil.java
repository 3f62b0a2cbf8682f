// Stand-in for the Amazon Publisher Services (APS/DTB) SDK, an ad service that is not rebuilt.
package com.amazon.device.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import java.util.Map;

public final class DTBAdUtil {
  private DTBAdUtil() {}

  public static AdManagerAdRequest.Builder createAdManagerAdRequestBuilder(DTBAdResponse response) {
    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
    for (Map.Entry<String, String> entry : response.getTargeting().entrySet()) {
      builder.addCustomTargeting(entry.getKey(), entry.getValue());
    }
    return builder;
  }
}
