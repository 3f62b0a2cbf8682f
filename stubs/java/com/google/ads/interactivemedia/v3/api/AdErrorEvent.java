// Stand-in for the IMA SDK's AdErrorEvent and AdErrorListener (an ad service, not rebuilt).
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
  AdError getError();

  interface AdErrorListener {
    void onAdError(AdErrorEvent event);
  }
}
