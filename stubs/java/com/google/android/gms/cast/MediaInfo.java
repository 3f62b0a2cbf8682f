// Stand-in for the Google Cast SDK's MediaInfo (com.google.android.gms.cast): the media a sender
// asks the receiver to load. Parcelable, as the SDK carries it in a Bundle.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Parcelable {
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;

  private final String contentId;
  private int streamType;
  private String contentType;
  private MediaMetadata metadata;
  private JSONObject customData;
  private List<MediaTrack> mediaTracks;

  private MediaInfo(String contentId) {
    this.contentId = contentId;
  }

  public String getContentId() {
    return contentId;
  }

  public int getStreamType() {
    return streamType;
  }

  public String getContentType() {
    return contentType;
  }

  public MediaMetadata getMetadata() {
    return metadata;
  }

  public JSONObject getCustomData() {
    return customData;
  }

  /** The tracks the receiver found in the media; null until it reports some. */
  public List<MediaTrack> getMediaTracks() {
    return mediaTracks;
  }

  /** Set by the device stand-in when its host reports the receiver's tracks. */
  public void setMediaTracks(List<MediaTrack> tracks) {
    mediaTracks = tracks;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(contentId);
    out.writeInt(streamType);
    out.writeString(contentType);
    out.writeInt(metadata != null ? metadata.getMediaType() : -1);
    out.writeString(customData != null ? customData.toString() : null);
    out.writeInt(mediaTracks != null ? mediaTracks.size() : -1);
    if (mediaTracks != null) {
      for (MediaTrack track : mediaTracks) {
        out.writeLong(track.getId());
        out.writeInt(track.getType());
        out.writeString(track.getLanguage());
      }
    }
  }

  public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
    @Override
    public MediaInfo createFromParcel(Parcel in) {
      MediaInfo info = new MediaInfo(in.readString());
      info.streamType = in.readInt();
      info.contentType = in.readString();
      int mediaType = in.readInt();
      info.metadata = mediaType >= 0 ? new MediaMetadata(mediaType) : null;
      String data = in.readString();
      try {
        info.customData = data != null ? new JSONObject(data) : null;
      } catch (JSONException e) {
        info.customData = null;
      }
      int count = in.readInt();
      if (count >= 0) {
        info.mediaTracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
          info.mediaTracks.add(new MediaTrack(in.readLong(), in.readInt(), in.readString()));
        }
      }
      return info;
    }

    @Override
    public MediaInfo[] newArray(int size) {
      return new MediaInfo[size];
    }
  };

  public static class Builder {
    private final MediaInfo info;

    public Builder(String contentId) {
      info = new MediaInfo(contentId);
    }

    public Builder setStreamType(int streamType) {
      info.streamType = streamType;
      return this;
    }

    public Builder setContentType(String contentType) {
      info.contentType = contentType;
      return this;
    }

    public Builder setMetadata(MediaMetadata metadata) {
      info.metadata = metadata;
      return this;
    }

    public Builder setCustomData(JSONObject customData) {
      info.customData = customData;
      return this;
    }

    public MediaInfo build() {
      return info;
    }
  }
}
