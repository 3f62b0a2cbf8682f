// Stand-in for Google Analytics for Android's HitBuilders.EventBuilder
// (com.google.android.gms.analytics), under the shrunk name `c` the SDK calls: `f` category,
// `e` action, `g` label, `c` set, `d` custom metric, `a` build (the hit's fields).
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class c {
  private final Map<String, String> fields = new TreeMap<>();

  private c put(String key, String value) {
    if (value == null) {
      fields.remove(key);
    } else {
      fields.put(key, value);
    }
    return this;
  }

  public c() {
    fields.put("&t", "event");
  }

  /** setCategory */
  public c f(String category) {
    return put("&ec", category);
  }

  /** setAction */
  public c e(String action) {
    return put("&ea", action);
  }

  /** setLabel */
  public c g(String label) {
    return put("&el", label);
  }

  /** set */
  public c c(String key, String value) {
    return put(key, value);
  }

  /** setCustomMetric */
  public c d(int index, float value) {
    return put("&cm" + index, Float.toString(value));
  }

  /** build */
  public Map<String, String> a() {
    return new TreeMap<>(fields);
  }
}
