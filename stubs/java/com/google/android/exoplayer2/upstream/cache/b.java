// Stand-in for ExoPlayer 2's Cache (cache.b): where the data cached under a key is kept.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface b {
  File getCacheFile(String key);
}
