// Stand-in for ExoPlayer 2's DefaultDataSource (a0) and its Factory (a0.a): http(s) through the
// upstream HTTP factory, file paths, asset:/// files and content:// or android.resource:// URIs
// through the content resolver; any other scheme fails to open.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class a0 implements t {
  private final Context context;
  private final t http;

  private a0(Context context, t http) {
    this.context = context;
    this.http = http;
  }

  @Override
  public InputStream open(x dataSpec) throws IOException {
    Uri uri = dataSpec.uri;
    String scheme = uri.getScheme() == null ? "file" : uri.getScheme();
    switch (scheme) {
      case "http":
      case "https":
        return http.open(dataSpec);
      case "file":
        return new FileInputStream(uri.getPath());
      case "asset":
        return context.getAssets().open(uri.getPath().replaceFirst("^/(android_asset/)?", ""));
      case "content":
      case "android.resource":
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("No content at " + uri);
        return in;
      default:
        throw new IOException("Unsupported scheme: " + uri);
    }
  }

  public static final class a implements t.a {
    private final Context context;
    private final t.a upstream;

    public a(Context context) {
      this(context, new c0.b());
    }

    public a(Context context, t.a upstream) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      this.upstream = upstream;
    }

    /** setTransferListener */
    public a c(z meter) {
      return this;
    }

    @Override
    public t createDataSource() {
      return new a0(context, upstream.createDataSource());
    }
  }
}
