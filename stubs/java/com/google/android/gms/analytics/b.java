// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), an analytics
// service that is not rebuilt; `b` is the shrunk name the SDK calls for GoogleAnalytics: `i` is
// getInstance, `k` newTracker. Every hit a tracker sends and every field it sets is kept in
// b.CALLS, in order, as "name(arg, ...)"; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  private static b instance;

  private b() {}

  static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int n = 0; n < args.length; n++) {
      call.append(n > 0 ? ", " : "").append(args[n]);
    }
    CALLS.add(call.append(')').toString());
  }

  /** getInstance */
  public static synchronized b i(Context context) {
    if (instance == null) {
      instance = new b();
    }
    return instance;
  }

  /** newTracker: a tracker for the given tracking id. */
  public f k(String trackingId) {
    record("newTracker", trackingId);
    return new f(trackingId);
  }
}
