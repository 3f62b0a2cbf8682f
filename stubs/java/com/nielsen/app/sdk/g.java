// Stand-in for the Nielsen App SDK's AppSdk (com.nielsen.app.sdk), a measurement service that is
// not rebuilt, under the shrunk names the SDK calls: `s0` isValid, `E0`/`F0` play, `w0`/`C0`
// loadMetadata, `J0` setPlayheadPosition, `H0` sendID3, `K0` stop. It is valid when its config
// (a JSON object, or its text) has an "appid". Every call is kept in g.CALLS, in order, as
// "name(arg, ...)"; nothing is sent.
package com.nielsen.app.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class g {
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  private final boolean valid;

  public g(Context context, String config, j notifier) {
    this(context, parse(config), notifier);
  }

  public g(Context context, JSONObject config, j notifier) {
    valid = config != null && config.optString("appid").length() > 0;
    record("init", config);
  }

  private static JSONObject parse(String config) {
    try {
      return config != null ? new JSONObject(config) : null;
    } catch (JSONException e) {
      return null;
    }
  }

  private static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(args[i]);
    }
    CALLS.add(call.append(')').toString());
  }

  /** isValid */
  public boolean s0() {
    return valid;
  }

  /** play, with the channel info as text (DCR) */
  public void E0(String channelInfo) {
    record("play", channelInfo);
  }

  /** play, with the channel info as JSON (TVR) */
  public void F0(JSONObject channelInfo) {
    record("play", channelInfo);
  }

  /** loadMetadata, as text (DCR) */
  public void w0(String metadata) {
    record("loadMetadata", metadata);
  }

  /** loadMetadata, as JSON (TVR) */
  public void C0(JSONObject metadata) {
    record("loadMetadata", metadata);
  }

  /** setPlayheadPosition */
  public void J0(long position) {
    record("setPlayheadPosition", position);
  }

  /** sendID3 */
  public void H0(String id3) {
    record("sendID3", id3);
  }

  /** stop */
  public void K0() {
    record("stop");
  }

  public void close() {
    record("close");
  }
}
