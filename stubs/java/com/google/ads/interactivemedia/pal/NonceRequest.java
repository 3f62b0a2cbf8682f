// Stand-in for Google PAL's NonceRequest and its Builder (an ad service, not rebuilt): the values
// a nonce is made from.
package com.google.ads.interactivemedia.pal;

public final class NonceRequest {
  final String descriptionUrl, omidVersion, omidPartnerName, omidPartnerVersion, playerType, playerVersion, ppid;
  final int videoPlayerWidth, videoPlayerHeight;
  final boolean willAdAutoPlay, willAdPlayMuted, iconsSupported;

  private NonceRequest(Builder b) {
    descriptionUrl = b.descriptionUrl;
    omidVersion = b.omidVersion;
    omidPartnerName = b.omidPartnerName;
    omidPartnerVersion = b.omidPartnerVersion;
    playerType = b.playerType;
    playerVersion = b.playerVersion;
    ppid = b.ppid;
    videoPlayerWidth = b.videoPlayerWidth;
    videoPlayerHeight = b.videoPlayerHeight;
    willAdAutoPlay = b.willAdAutoPlay;
    willAdPlayMuted = b.willAdPlayMuted;
    iconsSupported = b.iconsSupported;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return descriptionUrl + "|" + omidVersion + "|" + omidPartnerName + "|" + omidPartnerVersion + "|" + playerType
        + "|" + playerVersion + "|" + ppid + "|" + videoPlayerWidth + "x" + videoPlayerHeight + "|" + willAdAutoPlay
        + "|" + willAdPlayMuted + "|" + iconsSupported;
  }

  public static final class Builder {
    private String descriptionUrl, omidVersion, omidPartnerName, omidPartnerVersion, playerType, playerVersion, ppid;
    private int videoPlayerWidth, videoPlayerHeight;
    private boolean willAdAutoPlay, willAdPlayMuted, iconsSupported;

    private Builder() {}

    public Builder descriptionURL(String value) {
      descriptionUrl = value;
      return this;
    }

    public Builder omidVersion(String value) {
      omidVersion = value;
      return this;
    }

    public Builder omidPartnerName(String value) {
      omidPartnerName = value;
      return this;
    }

    public Builder omidPartnerVersion(String value) {
      omidPartnerVersion = value;
      return this;
    }

    public Builder playerType(String value) {
      playerType = value;
      return this;
    }

    public Builder playerVersion(String value) {
      playerVersion = value;
      return this;
    }

    public Builder ppid(String value) {
      ppid = value;
      return this;
    }

    public Builder videoPlayerWidth(int value) {
      videoPlayerWidth = value;
      return this;
    }

    public Builder videoPlayerHeight(int value) {
      videoPlayerHeight = value;
      return this;
    }

    public Builder willAdAutoPlay(boolean value) {
      willAdAutoPlay = value;
      return this;
    }

    public Builder willAdPlayMuted(boolean value) {
      willAdPlayMuted = value;
      return this;
    }

    public Builder iconsSupported(boolean value) {
      iconsSupported = value;
      return this;
    }

    public NonceRequest build() {
      return new NonceRequest(this);
    }
  }
}
