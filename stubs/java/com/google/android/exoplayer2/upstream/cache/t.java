// Stand-in for ExoPlayer 2's SimpleCache (cache.t): one file per key in its directory.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class t implements b {
  private final File directory;

  public t(File directory, r evictor, com.google.android.exoplayer2.database.b databaseProvider) {
    this.directory = directory;
    directory.mkdirs();
  }

  @Override
  public File getCacheFile(String key) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder();
      for (byte value : digest) name.append(String.format("%02x", value));
      return new File(directory, name + ".exo");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
