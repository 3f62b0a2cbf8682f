// Stand-in for Conviva's ConvivaAnalytics (com.conviva.sdk), an analytics SDK that is not rebuilt.
// Every call made on the SDK is kept in ConvivaAnalytics.CALLS, in order, as "name(arg, ...)",
// with "video." or "ad." before the calls on a video or ad analytics object; nothing is sent.
package com.conviva.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConvivaAnalytics {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  private ConvivaAnalytics() {}

  static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(args[i]);
    }
    CALLS.add(call.append(')').toString());
  }

  public static void init(Context context, String customerKey, Map<String, Object> settings) {
    record("init", customerKey, settings);
  }

  public static ConvivaVideoAnalytics buildVideoAnalytics(Context context) {
    record("buildVideoAnalytics");
    return new ConvivaVideoAnalytics();
  }

  public static ConvivaAdAnalytics buildAdAnalytics(Context context, ConvivaVideoAnalytics videoAnalytics) {
    record("buildAdAnalytics");
    return new ConvivaAdAnalytics();
  }

  public static void release() {
    record("release");
  }
}
