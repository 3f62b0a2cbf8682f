// Stand-in for ExoPlayer 2's DefaultHttpDataSource (c0) and its Factory (c0.b): GETs http(s) URLs
// with the user agent, timeouts and redirect policy it is given.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class c0 implements g0 {
  private final b settings;

  private c0(b settings) {
    this.settings = settings;
  }

  @Override
  public InputStream open(x dataSpec) throws IOException {
    URL url = new URL(dataSpec.uri.toString());
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(settings.connectTimeoutMs);
      connection.setReadTimeout(settings.readTimeoutMs);
      if (settings.userAgent != null) connection.setRequestProperty("User-Agent", settings.userAgent);
      int code = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      if (code >= 300 && code < 400 && location != null && settings.crossProtocolRedirects && redirects < 5) {
        // HttpURLConnection does not follow a redirect to another protocol by itself.
        connection.disconnect();
        url = new URL(url, location);
        continue;
      }
      if (code >= 400) {
        connection.disconnect();
        throw new IOException("Response code: " + code + " for " + url);
      }
      return connection.getInputStream();
    }
  }

  public static final class b implements g0.b {
    String userAgent;
    int connectTimeoutMs = 8000;
    int readTimeoutMs = 8000;
    boolean crossProtocolRedirects;

    public b() {}

    /** setUserAgent */
    public b g(String value) {
      userAgent = value;
      return this;
    }

    /** setTransferListener */
    public b f(z meter) {
      return this;
    }

    /** setConnectTimeoutMs */
    public b d(int value) {
      connectTimeoutMs = value;
      return this;
    }

    /** setReadTimeoutMs */
    public b e(int value) {
      readTimeoutMs = value;
      return this;
    }

    /** setAllowCrossProtocolRedirects */
    public b c(boolean value) {
      crossProtocolRedirects = value;
      return this;
    }

    @Override
    public t createDataSource() {
      return new c0(this);
    }
  }
}
