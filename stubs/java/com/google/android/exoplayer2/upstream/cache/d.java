// Stand-in for ExoPlayer 2's CacheDataSource (cache.d) and its Factory (d.c): reads what the cache
// holds for a DataSpec's key (its cache key, else its URI) and the upstream source otherwise.
// Without a write sink (the code passes null) it writes nothing to the cache.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.upstream.x;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class d implements t {
  private final b cache;
  private final t upstream;

  private d(b cache, t upstream) {
    this.cache = cache;
    this.upstream = upstream;
  }

  @Override
  public InputStream open(x dataSpec) throws IOException {
    File file = cache == null ? null : cache.getCacheFile(dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString());
    if (file != null && file.isFile()) return new FileInputStream(file);
    if (upstream == null) throw new IOException("Not cached: " + dataSpec.uri);
    return upstream.open(dataSpec);
  }

  public static final class c implements t.a {
    private b cache;
    private t.a upstream;

    public c() {}

    /** setCache */
    public c i(b value) {
      cache = value;
      return this;
    }

    /** setUpstreamDataSourceFactory */
    public c k(t.a value) {
      upstream = value;
      return this;
    }

    /** setCacheWriteDataSinkFactory: null makes the source read-only, which is all it does here. */
    public c j(Object sinkFactory) {
      return this;
    }

    @Override
    public t createDataSource() {
      return new d(cache, upstream == null ? null : upstream.createDataSource());
    }
  }
}
