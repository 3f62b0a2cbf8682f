// Stand-in for Conviva's ContentMetadata (com.conviva.api), an analytics SDK that is not rebuilt.
package com.conviva.api;

public class ContentMetadata {
  public enum StreamType { UNKNOWN }
}
