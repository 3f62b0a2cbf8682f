// Stand-in for ExoPlayer 2's DataSource (t) and DataSource.Factory (t.a): opens the data a
// DataSpec names.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface t {
  InputStream open(x dataSpec) throws IOException;

  interface a {
    t createDataSource();
  }
}
