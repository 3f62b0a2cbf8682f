// Stand-in for the Google Cast SDK's MediaMetadata (com.google.android.gms.cast): the kind of media.
package com.google.android.gms.cast;

public class MediaMetadata {
  public static final int MEDIA_TYPE_GENERIC = 0;

  private final int mediaType;

  public MediaMetadata(int mediaType) {
    this.mediaType = mediaType;
  }

  public int getMediaType() {
    return mediaType;
  }
}
