// Stand-in for comScore's AdvertisementMetadata (com.comscore.streaming): the labels it was built
// with, shown by toString.
package com.comscore.streaming;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdvertisementMetadata {
  private final Map<String, Object> labels;

  private AdvertisementMetadata(Map<String, Object> labels) {
    this.labels = labels;
  }

  @Override
  public String toString() {
    return "AdvertisementMetadata" + labels;
  }

  public static class Builder {
    private final Map<String, Object> labels = new LinkedHashMap<>();

    public Builder mediaType(int type) {
      labels.put("mediaType", type);
      return this;
    }

    public Builder relatedContentMetadata(ContentMetadata content) {
      labels.put("relatedContent", content);
      return this;
    }

    public AdvertisementMetadata build() {
      return new AdvertisementMetadata(new LinkedHashMap<>(labels));
    }
  }
}
