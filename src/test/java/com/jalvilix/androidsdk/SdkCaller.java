package com.jalvilix.androidsdk;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;
import com.example.nxd_app.AppHarness;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.host.VideoApiServer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * A library caller of the jalvilix SDK in the app's activity: the SDK set up with a JSON config on
 * the video API stand-in, its player bound to a PlayerLayout. Every event it sends is kept by name.
 */
final class SdkCaller implements AutoCloseable {
  final VideoApiServer server = VideoApiServer.start();
  final Activity activity = new AppHarness().controller.get();
  final SdkInfo sdk;
  final PlayerLayout layout = new PlayerLayout(activity);
  private final List<String> events = new ArrayList<>();
  private final List<Bundle> extras = new ArrayList<>();

  SdkCaller(String jsonConfig, boolean useVr) throws Exception {
    JalvilixConfig.init(activity, "k", "s", new JSONObject(jsonConfig), server.base());
    JalvilixConfig.getInstance().sdkConfig.useVr = useVr;
    sdk = SdkInfo.create(activity, (event, data) -> record(event.name(), data),
        (event, message, data) -> record(event.name(), data));
    activity.setContentView(layout);
    sdk.playerApi.initialize(activity, layout);
  }

  private synchronized boolean record(String name, Bundle data) {
    events.add(name);
    extras.add(data == null ? new Bundle() : data);
    return false;
  }

  synchronized int count() {
    return events.size();
  }

  synchronized List<String> since(int from) {
    return new ArrayList<>(events.subList(from, events.size()));
  }

  void load(String id, VideoType type) {
    sdk.playerApi.startSession(id, type, PlaybackOptions.create());
  }

  void run(long ms) throws InterruptedException {
    AppHarness.run(ms);
  }

  /** Runs until the event comes after the first `from` events; its extras. */
  Bundle await(String event, int from) throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      synchronized (this) {
        int at = events.subList(Math.min(from, events.size()), events.size()).indexOf(event);
        if (at >= 0) return extras.get(from + at);
      }
      run(20);
    }
    fail(event + " in " + since(0));
    return null;
  }

  @Override
  public void close() {
    sdk.close();
    server.close();
  }
}
