package com.elvivo.nxd_app;

import static com.example.nxd_app.AppHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import com.example.nxd_app.AppHarness;
import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.host.VideoApiServer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * A live video in the app's view: go-live, a session restart after a long pause and the failover
 * to the failover channel when the stream is gone. The player package is instrumented so that the
 * minute it times a pause by (System.currentTimeMillis) passes on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalvilix.androidsdk.player")
public class JalvilixLiveTest {
  private AppHarness app;

  @Test
  public void liveSessionGoesLiveRestartsAndFailsOver() throws Exception {
    try (VideoApiServer server = VideoApiServer.start()) {
      System.setProperty("jalvilix.api.host", server.base());
      app = new AppHarness();
      Map<String, Object> args = new HashMap<>();
      args.put("appKey", "k");
      args.put("secKey", "s");
      args.put("disabledAds", true);
      app.engine.getPlatformViewsController().createView("nxd/jalvilix_video", 7, args);
      app.call("flanvato7", "load", "videoId", "5", "isLive", true, "autoPlay", true, "startMuted", false);
      assertEquals(2, loaded(0).getInt("video_type"));
      runUntil("onPlayHead", 0);

      int from = app.dartCalls.size();
      app.engine.getPlatformViewsController().getView(7).getView().findViewById(ResourceIds.liveButton).performClick();
      assertEquals("5", loaded(from).getString("video_id"));
      assertTrue(server.requests.contains("POST /video/upload-5"));
      runUntil("onStart", from);

      // the stream goes; a pause of over a minute, then play: the session restarts, fails over
      server.takeDown("5");
      app.call("flanvato7", "pause", "skipAds", false);
      run(61000);
      from = app.dartCalls.size();
      int fetched = server.requests.size();
      app.call("flanvato7", "play", "skipAds", false);
      int restarted = runUntil("onVideoLoadSuccess", from);
      assertEquals("6", loaded(restarted + 1).getString("video_id"));
      runUntil("onStart", restarted);
      assertEquals(Arrays.asList("POST /video/upload-5", "GET /hls/5/live.m3u8", "POST /video/6"),
          server.requests.subList(fetched, fetched + 3));

      // a seek on the live stream reloads it from that point, given in seconds
      Bundle seek = new Bundle();
      seek.putLong("seekPosition", 3000);
      SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_SEEK, seek);
      BooleanSupplier startsAt3 = () -> ShadowLog.getLogsForTag("y").stream().anyMatch(log -> log.msg.endsWith("Starting stream at 3"));
      AppHarness.runUntil(startsAt3);
      assertTrue(startsAt3.getAsBoolean());
    } finally {
      // the view's SDK shuts down, as the view test expects of every SDK left
      if (app != null) app.engine.getPlatformViewsController().disposeView(7);
      System.clearProperty("jalvilix.api.host");
    }
  }

  /** The video JSON of the first load success after `from` calls to Dart. */
  private JSONObject loaded(int from) throws Exception {
    int at = runUntil("onVideoLoadSuccess", from);
    return new JSONObject((String) ((Map<?, ?>) app.dartArgs.get(at)).get("videoJson"));
  }


  private int runUntil(String method, int from) throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      int at = app.dartCalls.subList(from, app.dartCalls.size()).indexOf("flanvato7 " + method);
      if (at >= 0) return from + at;
      run(20);
    }
    throw new AssertionError(method + " in " + app.dartCalls.subList(from, app.dartCalls.size()));
  }
}
