/*
 * Holds eight optional string values taken from a playlist's tags and is created only through the
 * nested Builder, whose setters store a value and return the same builder so calls can be chained.
 * build() copies whatever the builder holds at that moment into a new instance whose fields are
 * final. Any field never set stays null. Equality, hashing and the text form all cover every
 * field, so two instances built from the same tag values compare equal.
 */
package com.jalvilix.androidsdk.player.playlist;

final class PlaylistMetadataImpl extends PlaylistMetadata {
  private final String streamCueSec;
  private final String streamCue;
  private final String streamInfo;
  private final String segmentInfo;
  private final String streamId;
  private final String timedMetadata;
  private final String cdnProvider;
  private final String sessionId;

  /**
   * Private, so instances come only from Builder.build(). All eight parameters are Strings, so a
   * change in their order here or in build() still compiles but puts values into the wrong fields.
   */
  private PlaylistMetadataImpl(String streamCueSec, String streamCue, String streamInfo, String segmentInfo, String streamId, String timedMetadata, String cdnProvider, String sessionId) {
    this.streamCueSec = streamCueSec;
    this.streamCue = streamCue;
    this.streamInfo = streamInfo;
    this.segmentInfo = segmentInfo;
    this.streamId = streamId;
    this.timedMetadata = timedMetadata;
    this.cdnProvider = cdnProvider;
    this.sessionId = sessionId;
  }

  @Override
  public String getStreamCueSec() {
    return streamCueSec;
  }

  @Override
  public String getStreamCue() {
    return streamCue;
  }

  @Override
  public String getStreamInfo() {
    return streamInfo;
  }

  @Override
  public String getSegmentInfo() {
    return segmentInfo;
  }

  @Override
  public String getStreamId() {
    return streamId;
  }

  @Override
  public String getTimedMetadata() {
    return timedMetadata;
  }

  @Override
  public String getCdnProvider() {
    return cdnProvider;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    // The check is against the abstract type and reads the other side through its getters, so any
    // PlaylistMetadata with the same eight values counts as equal; a null argument fails
    // instanceof and yields false.
    if (!(obj instanceof PlaylistMetadata)) return false;
    PlaylistMetadata that = (PlaylistMetadata) obj;
    // Each field is compared null-safely: two nulls match, while a null against a non-null value
    // does not.
    return (
        (this.streamCueSec == null ? that.getStreamCueSec() == null : this.streamCueSec.equals(that.getStreamCueSec())) &&
            (this.streamCue == null ? that.getStreamCue() == null : this.streamCue.equals(that.getStreamCue())) &&
            (this.streamInfo == null ? that.getStreamInfo() == null : this.streamInfo.equals(that.getStreamInfo())) &&
            (this.segmentInfo == null ? that.getSegmentInfo() == null : this.segmentInfo.equals(that.getSegmentInfo())) &&
            (this.streamId == null ? that.getStreamId() == null : this.streamId.equals(that.getStreamId())) &&
            (this.timedMetadata == null ? that.getTimedMetadata() == null : this.timedMetadata.equals(that.getTimedMetadata())) &&
            (this.cdnProvider == null ? that.getCdnProvider() == null : this.cdnProvider.equals(that.getCdnProvider())) &&
            (this.sessionId == null ? that.getSessionId() == null : this.sessionId.equals(that.getSessionId()))
    );
  }

  @Override
  public int hashCode() {
    // For each field in a fixed order, the running value is XORed with the field's hash (0 for
    // null) and then multiplied by 1000003, with int overflow wrapping. Because order matters,
    // moving one value from streamCue to streamInfo gives a different hash even though the same
    // string is present.
    int h = 1000003;
    h ^= (streamCueSec == null) ? 0 : this.streamCueSec.hashCode();
    h *= 1000003;
    h ^= (streamCue == null) ? 0 : this.streamCue.hashCode();
    h *= 1000003;
    h ^= (streamInfo == null) ? 0 : this.streamInfo.hashCode();
    h *= 1000003;
    h ^= (segmentInfo == null) ? 0 : this.segmentInfo.hashCode();
    h *= 1000003;
    h ^= (streamId == null) ? 0 : this.streamId.hashCode();
    h *= 1000003;
    h ^= (timedMetadata == null) ? 0 : this.timedMetadata.hashCode();
    h *= 1000003;
    h ^= (cdnProvider == null) ? 0 : this.cdnProvider.hashCode();
    h *= 1000003;
    h ^= (sessionId == null) ? 0 : this.sessionId.hashCode();
    return h;
  }

  @Override
  public String toString() {
    // The name "JalvilixPlaylistMetadata" in this output differs from the class name.
    return "JalvilixPlaylistMetadata{"
        + "streamCueSec=" + streamCueSec + ", "
        + "streamCue=" + streamCue + ", "
        + "streamInfo=" + streamInfo + ", "
        + "segmentInfo=" + segmentInfo + ", "
        + "streamId=" + streamId + ", "
        + "timedMetadata=" + timedMetadata + ", "
        + "cdnProvider=" + cdnProvider + ", "
        + "sessionId=" + sessionId
        + "}";
  }

  /**
   * Mutable and not synchronized. Each setter overwrites the earlier value, so when the extractor
   * sees a tag twice, the last occurrence wins.
   */
  static final class Builder extends PlaylistMetadata.Builder {
    private String streamCueSec;
    private String streamCue;
    private String streamInfo;
    private String segmentInfo;
    private String streamId;
    private String timedMetadata;
    private String cdnProvider;
    private String sessionId;

    @Override
    public PlaylistMetadata.Builder setStreamCueSec(String value) {
      this.streamCueSec = value;
      return this;
    }

    @Override
    public PlaylistMetadata build() {
      // The builder keeps its values after build(), so it can be reused: a later build() returns a
      // separate instance and leaves earlier ones unchanged.
      return new PlaylistMetadataImpl(
          this.streamCueSec,
          this.streamCue,
          this.streamInfo,
          this.segmentInfo,
          this.streamId,
          this.timedMetadata,
          this.cdnProvider,
          this.sessionId
      );
    }

    @Override
    public PlaylistMetadata.Builder setStreamCue(String value) {
      this.streamCue = value;
      return this;
    }

    @Override
    public PlaylistMetadata.Builder setStreamInfo(String value) {
      this.streamInfo = value;
      return this;
    }

    @Override
    public PlaylistMetadata.Builder setStreamId(String value) {
      this.streamId = value;
      return this;
    }

    @Override
    public PlaylistMetadata.Builder setSegmentInfo(String value) {
      this.segmentInfo = value;
      return this;
    }

    @Override
    public PlaylistMetadata.Builder setTimedMetadata(String value) {
      this.timedMetadata = value;
      return this;
    }

    @Override
    public PlaylistMetadata.Builder setCdnProvider(String value) {
      this.cdnProvider = value;
      return this;
    }

    @Override
    public PlaylistMetadata.Builder setSessionId(String value) {
      this.sessionId = value;
      return this;
    }
  }
}
