// Stand-in for ExoPlayer 2's Tracks (x3): passed to Player.Listener.onTracksChanged; the track
// details are read from the track selector's mapped track info.
package com.google.android.exoplayer2;

public final class x3 {
  x3() {}
}
