// Stand-in for Conviva's ConvivaSdkConstants (com.conviva.sdk), an analytics SDK that is not rebuilt.
package com.conviva.sdk;

public final class ConvivaSdkConstants {
  private ConvivaSdkConstants() {}

  public enum LogLevel { DEBUG }

  public enum PlayerState { STOPPED, BUFFERING, PAUSED, PLAYING }

  public enum AdType { CLIENT_SIDE, SERVER_SIDE }

  public enum AdPlayer { CONTENT, SEPARATE }

  public enum ErrorSeverity { FATAL }
}
