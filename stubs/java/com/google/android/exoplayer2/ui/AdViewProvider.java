// Stand-in for ExoPlayer 2's AdViewProvider under its real name, as JalvilixPlayer implements it;
// the same type as the shrunk j.
package com.google.android.exoplayer2.ui;

public interface AdViewProvider extends j {}
