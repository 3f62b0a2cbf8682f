// Stand-in for ExoPlayer 2's AdsLoader under its real name, as JalvilixPlayer calls it; the same
// type as the shrunk j.
package com.google.android.exoplayer2.source.ads;

public interface AdsLoader extends j {}
