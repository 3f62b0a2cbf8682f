// Stand-in for the Amazon Publisher Services (APS/DTB) SDK, an ad service that is not rebuilt.
// A load answers on the main thread, from the sizes the request holds: a size with no area
// is no slot, and without a slot there is no bid.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<DTBAdSize> sizes = new ArrayList<>();

  public void setSizes(DTBAdSize... adSizes) {
    sizes.clear();
    sizes.addAll(Arrays.asList(adSizes));
  }

  public void loadAd(DTBAdCallback callback) {
    final List<DTBAdSize> requested = new ArrayList<>();
    for (DTBAdSize size : sizes) {
      if (size.getWidth() > 0 && size.getHeight() > 0) {
        requested.add(size);
      }
    }
    handler.post(() -> {
      if (requested.isEmpty()) {
        callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "No valid ad size set"));
      } else {
        callback.onSuccess(new DTBAdResponse(requested));
      }
    });
  }

  public void stop() {
    handler.removeCallbacksAndMessages(null);
  }
}
