// Stand-in for the Open Measurement SDK (IAB OMID, partner build com.iab.omid.library.aktatech), an
// ad measurement service that is not rebuilt; `b` is the shrunk name for getVersion, `c` for
// isActive. Every call on its ad sessions and events is kept in Omid.CALLS, in order, as
// "name(arg, ...)"; nothing is measured or sent.
package com.iab.omid.library.aktatech;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Omid {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  /** The version of this stand-in. */
  private static final String VERSION = "1.0-standin";

  private static volatile boolean active;

  private Omid() {}

  public static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(args[i]);
    }
    CALLS.add(call.append(')').toString());
  }

  /** Activates the SDK; without a context it stays inactive. */
  public static void activate(Context context) {
    active = context != null;
    record("activate", active);
  }

  /** getVersion */
  public static String b() {
    return VERSION;
  }

  /** isActive */
  public static boolean c() {
    return active;
  }
}
