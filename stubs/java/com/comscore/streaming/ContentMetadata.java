// Stand-in for comScore's ContentMetadata (com.comscore.streaming): the labels it was built with,
// shown by toString.
package com.comscore.streaming;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContentMetadata {
  private final Map<String, Object> labels;

  private ContentMetadata(Map<String, Object> labels) {
    this.labels = labels;
  }

  @Override
  public String toString() {
    return "ContentMetadata" + labels;
  }

  public static class Builder {
    private final Map<String, Object> labels = new LinkedHashMap<>();

    private Builder set(String key, Object value) {
      labels.put(key, value);
      return this;
    }

    public Builder uniqueId(String id) {
      return set("uniqueId", id);
    }

    public Builder publisherName(String name) {
      return set("publisherName", name);
    }

    public Builder stationTitle(String title) {
      return set("stationTitle", title);
    }

    public Builder dictionaryClassificationC3(String value) {
      return set("c3", value);
    }

    public Builder dictionaryClassificationC4(String value) {
      return set("c4", value);
    }

    public Builder dictionaryClassificationC6(String value) {
      return set("c6", value);
    }

    public Builder programTitle(String title) {
      return set("programTitle", title);
    }

    public Builder episodeTitle(String title) {
      return set("episodeTitle", title);
    }

    public Builder classifyAsCompleteEpisode(boolean complete) {
      return set("completeEpisode", complete);
    }

    public Builder length(long lengthMs) {
      return set("length", lengthMs);
    }

    public Builder mediaType(int type) {
      return set("mediaType", type);
    }

    public Builder customLabels(Map<String, String> custom) {
      return set("customLabels", new TreeMap<>(custom));
    }

    public ContentMetadata build() {
      return new ContentMetadata(new LinkedHashMap<>(labels));
    }
  }
}
