// Stand-in for comScore's PublisherConfiguration (com.comscore): the publisher id.
package com.comscore;

public class PublisherConfiguration {
  private final String publisherId;

  private PublisherConfiguration(String publisherId) {
    this.publisherId = publisherId;
  }

  @Override
  public String toString() {
    return "PublisherConfiguration{publisherId=" + publisherId + "}";
  }

  public static class Builder {
    private String publisherId;

    public Builder publisherId(String id) {
      publisherId = id;
      return this;
    }

    public PublisherConfiguration build() {
      return new PublisherConfiguration(publisherId);
    }
  }
}
