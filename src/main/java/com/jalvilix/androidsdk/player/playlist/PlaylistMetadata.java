package com.jalvilix.androidsdk.player.playlist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents some of the metadata tags inside a HLS manifest specific to Jalvilix.
 */
public abstract class PlaylistMetadata {
  /**
   * The stream cue, in seconds.
   *
   * From the manifest: #JALVILIX-STREAM-CUE-SEC
   */
  public abstract String getStreamCueSec();

  /**
   * The stream cue.
   *
   * From the manifest: #JALVILIX-STREAM-CUE
   */
  public abstract String getStreamCue();

  /**
   * A descriptor regarding details of this playlist.
   *
   * From the manifest: #JALVILIX-STREAM-INFO
   */
  public abstract String getStreamInfo();

  /**
   * Descriptor for the segment information.
   *
   * From the manifest: #JALVILIX-SEGMENT-INFO
   */
  public abstract String getSegmentInfo();

  /**
   * Identifies the stream.
   *
   * From the manifest: #JALVILIX-STREAM-ID
   */
  public abstract String getStreamId();

  /**
   * Timed metadata.
   *
   * From the manifest: #JALVILIX-TIMED-METADATA
   */
  public abstract String getTimedMetadata();

  /**
   * The CDN provider.
   *
   * From the manifest: #JALVILIX-CDN-PROVIDER
   */
  public abstract String getCdnProvider();

  /**
   * The session this playlist corresponds to.
   *
   * From the manifest: #JALVILIX-SESSION-ID
   */
  public abstract String getSessionId();

  /**
   * Returns the only concrete builder; all fields start null.
   */
  public static Builder builder() {
    return new PlaylistMetadataImpl.Builder();
  }

  /**
   * putOpt skips null values, so fields whose tag was not found are left out of the JSON instead
   * of being written as null.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();

    json.putOpt("jalvilixStreamCueSec", getStreamCueSec());
    json.putOpt("jalvilixStreamCue", getStreamCue());
    json.putOpt("jalvilixStreamInfo", getStreamInfo());
    json.putOpt("jalvilixStreamId", getStreamId());
    json.putOpt("jalvilixSegmentInfo", getSegmentInfo());
    json.putOpt("jalvilixTimedMetadata", getTimedMetadata());
    json.putOpt("jalvilixCDNProvider", getCdnProvider());
    json.putOpt("jalvilixSessionID", getSessionId());

    return json;
  }

  /**
   * Package-private, so only this package can build instances.
   */
  abstract static class Builder {
    public abstract Builder setStreamCueSec(String value);

    public abstract Builder setStreamCue(String value);

    public abstract Builder setStreamInfo(String value);

    public abstract Builder setStreamId(String value);

    public abstract Builder setSegmentInfo(String value);

    public abstract Builder setTimedMetadata(String value);

    public abstract Builder setCdnProvider(String value);

    public abstract Builder setSessionId(String value);

    public abstract PlaylistMetadata build();
  }
}
