// Stand-in for ExoPlayer 2's DefaultExtractorsFactory (j): handed to the progressive media source
// factory; the stand-in player extracts nothing.
package com.google.android.exoplayer2.extractor;

public final class j {
  public j() {}
}
