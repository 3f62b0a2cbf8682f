// Stand-in for the Google Cast SDK's MediaSeekOptions (com.google.android.gms.cast).
package com.google.android.gms.cast;

public class MediaSeekOptions {
  private final long position;

  private MediaSeekOptions(long position) {
    this.position = position;
  }

  public long getPosition() {
    return position;
  }

  public static class Builder {
    private long position;

    public Builder setPosition(long position) {
      this.position = position;
      return this;
    }

    public MediaSeekOptions build() {
      return new MediaSeekOptions(position);
    }
  }
}
