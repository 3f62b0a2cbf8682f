// Stand-in for the Amazon Publisher Services (APS/DTB) SDK, an ad service that is not rebuilt.
package com.amazon.device.ads;

public interface DTBAdCallback {
  void onFailure(AdError adError);

  void onSuccess(DTBAdResponse dtbAdResponse);
}
