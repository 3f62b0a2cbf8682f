// Stand-in for comScore's Configuration (com.comscore): calls are kept in Analytics.CALLS.
package com.comscore;

public class Configuration {
  Configuration() {}

  public void addClient(PublisherConfiguration client) {
    Analytics.record("addClient", client);
  }

  public void setApplicationName(String name) {
    Analytics.record("setApplicationName", name);
  }

  public void setUsagePropertiesAutoUpdateMode(int mode) {
    Analytics.record("setUsagePropertiesAutoUpdateMode", mode);
  }
}
