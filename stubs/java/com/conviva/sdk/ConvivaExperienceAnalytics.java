// Stand-in for Conviva's ConvivaExperienceAnalytics (com.conviva.sdk), an analytics SDK that is not
// rebuilt. The SDK's ICallback has no method the app implements.
package com.conviva.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class ConvivaExperienceAnalytics {
  public interface ICallback {}

  private final String kind;

  ConvivaExperienceAnalytics(String kind) {
    this.kind = kind;
  }

  void record(String name, Object... args) {
    ConvivaAnalytics.record(kind + "." + name, args);
  }

  static Object[] withValues(String key, Object[] values) {
    List<Object> args = new ArrayList<>();
    args.add(key);
    for (Object value : values) {
      args.add(value);
    }
    return args.toArray();
  }

  public void release() {
    record("release");
  }
}
