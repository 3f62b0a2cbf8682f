// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.nbz), an ad measurement service
// that is not rebuilt. Every call made on its trackers is kept in MoatFactory.CALLS, in order, as
// "name(arg, ...)"; nothing is sent.
package com.moat.analytics.mobile.nbz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoatFactory {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  private MoatFactory() {}

  static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(args[i]);
    }
    CALLS.add(call.append(')').toString());
  }

  public static MoatFactory create() {
    return new MoatFactory();
  }

  public Object createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
    record("createCustomTracker", plugin.getPartnerCode());
    return new ReactiveVideoTracker();
  }
}
