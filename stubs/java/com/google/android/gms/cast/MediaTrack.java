// Stand-in for the Google Cast SDK's MediaTrack (com.google.android.gms.cast): a track of the media
// on the receiver. The device stand-in gets them from its host (RemoteMediaClient.reportMediaTracks).
package com.google.android.gms.cast;

public class MediaTrack {
  public static final int TYPE_TEXT = 1;

  private final long id;
  private final int type;
  private final String language;

  public MediaTrack(long id, int type, String language) {
    this.id = id;
    this.type = type;
    this.language = language;
  }

  public long getId() {
    return id;
  }

  public int getType() {
    return type;
  }

  public String getLanguage() {
    return language;
  }
}
