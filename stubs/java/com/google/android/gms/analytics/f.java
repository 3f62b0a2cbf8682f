// Stand-in for Google Analytics for Android's Tracker (com.google.android.gms.analytics), under the
// shrunk name `f` the SDK calls: `i` is set (a null value clears the field), `e` is send. A sent
// hit is the tracker's fields with the hit's on top, kept in b.CALLS as "send({...})".
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class f {
  private final Map<String, String> fields = new TreeMap<>();

  f(String trackingId) {
    fields.put("&tid", trackingId);
  }

  /** set */
  public synchronized void i(String key, String value) {
    if (value == null) {
      fields.remove(key);
    } else {
      fields.put(key, value);
    }
    b.record("set", key, value);
  }

  /** send */
  public synchronized void e(Map<String, String> hit) {
    Map<String, String> sent = new TreeMap<>(fields);
    sent.putAll(hit);
    b.record("send", sent);
  }
}
