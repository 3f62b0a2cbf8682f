// Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile), an analytics
// service that is not rebuilt. Every call made on the SDK (core, extensions, media trackers) is kept
// in MobileCore.CALLS, in order, as "name(arg, ...)"; nothing is sent.
package com.adobe.marketing.mobile;

import android.app.Application;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobileCore {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  private static Application application;

  private MobileCore() {}

  static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(args[i]);
    }
    CALLS.add(call.append(')').toString());
  }

  public static void setApplication(Application app) {
    application = app;
    record("setApplication", app != null ? app.getPackageName() : null);
  }

  public static void setLogLevel(LoggingMode mode) {
    record("setLogLevel", mode);
  }

  static void registerExtension(String extension) throws InvalidInitException {
    if (application == null) {
      throw new InvalidInitException("No application set: call MobileCore.setApplication first");
    }
    record("registerExtension", extension);
  }

  public static void start(AdobeCallback<?> callback) {
    record("start");
    if (callback != null) {
      callback.call(null);
    }
  }
}
