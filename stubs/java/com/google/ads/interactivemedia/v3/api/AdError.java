// Stand-in for the IMA SDK's AdError (an ad service, not rebuilt): type, code and message.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
  public enum AdErrorType {
    LOAD,
    PLAY
  }

  public enum AdErrorCode {
    VAST_MALFORMED_RESPONSE(100),
    FAILED_TO_REQUEST_ADS(1005),
    VAST_EMPTY_RESPONSE(1009);

    private final int number;

    AdErrorCode(int number) {
      this.number = number;
    }

    public int getErrorNumber() {
      return number;
    }
  }

  private final AdErrorType type;
  private final AdErrorCode code;

  public AdError(AdErrorType type, AdErrorCode code, String message) {
    super(message);
    this.type = type;
    this.code = code;
  }

  public AdErrorType getErrorType() {
    return type;
  }

  public AdErrorCode getErrorCode() {
    return code;
  }
}
