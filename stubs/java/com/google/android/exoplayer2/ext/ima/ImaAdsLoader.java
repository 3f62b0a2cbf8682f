// Stand-in for ExoPlayer's IMA extension ImaAdsLoader and its Builder under their real names, as
// JalvilixPlayer calls them; the same loader as the shrunk c (see there).
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public class ImaAdsLoader extends c {
  ImaAdsLoader(Builder builder) {
    super(builder);
  }

  public static class Builder extends c.b {
    public Builder(Context context) {
      super(context);
    }

    public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) {
      b(listener);
      return this;
    }

    public Builder setImaSdkSettings(ImaSdkSettings value) {
      settings(value);
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader(this);
    }
  }
}
