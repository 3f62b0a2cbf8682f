// Stand-in for the IMA SDK's ImaSdkSettings (an ad service, not rebuilt): the settings the code
// sets. With debug mode on, the ads loader logs each ad event.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
  private boolean autoPlayAdBreaks = true;
  private String playerType;
  private String playerVersion;
  private boolean debugMode;

  ImaSdkSettings() {}

  public void setAutoPlayAdBreaks(boolean value) {
    autoPlayAdBreaks = value;
  }

  public void setPlayerType(String value) {
    playerType = value;
  }

  public void setPlayerVersion(String value) {
    playerVersion = value;
  }

  public void setDebugMode(boolean value) {
    debugMode = value;
  }

  public boolean isDebugMode() {
    return debugMode;
  }
}
