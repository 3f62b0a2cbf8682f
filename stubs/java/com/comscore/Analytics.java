// Stand-in for comScore's Analytics (com.comscore), an analytics SDK that is not rebuilt. Every
// call made on the SDK (configuration, streaming) is kept in Analytics.CALLS, in order, as
// "name(arg, ...)"; nothing is sent.
package com.comscore;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Analytics {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  private static final Configuration configuration = new Configuration();

  private Analytics() {}

  public static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(args[i]);
    }
    CALLS.add(call.append(')').toString());
  }

  public static Configuration getConfiguration() {
    return configuration;
  }

  public static void start(Context context) {
    record("start");
  }
}
