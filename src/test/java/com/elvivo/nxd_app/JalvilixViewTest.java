package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.example.nxd_app.AppHarness;
import com.jalvilix.host.VideoApiServer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jalvilix view on channel flanvato7, its SDK loading from the video API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JalvilixViewTest {
  private VideoApiServer server;
  private AppHarness app;

  @Before
  public void startServer() throws Exception {
    server = VideoApiServer.start();
    System.setProperty("jalvilix.api.host", server.base());
    app = new AppHarness();
  }

  @After
  public void stopServer() {
    System.clearProperty("jalvilix.api.host");
    server.close();
  }

  @Test
  public void loadPlaysTheVideoAndReportsItsPlayback() throws Exception {
    view(true);
    load("2");
    runUntil("onComplete");
    Map<?, ?> loaded = (Map<?, ?>) argOf("onVideoLoadSuccess");
    assertEquals("2", new JSONObject((String) loaded.get("videoJson")).getString("video_id"));
    assertOrder("onVideoLoadSuccess", "onPrepared", "onStart", "onPlayHead", "onEnd", "onComplete");
    Map<?, ?> playHead = (Map<?, ?>) argOf("onPlayHead");
    assertEquals(2000L, playHead.get("total"));

    // a video the API does not know: its load fails, reported as the code reports it
    int before = app.dartCalls.size();
    load("unknown");
    run(500);
    assertEquals("[flanvato7 mystery, flanvato7 mystery]", app.dartCalls.subList(before, app.dartCalls.size()).toString());
  }

  private void view(boolean disabledAds) {
    Map<String, Object> args = new HashMap<>();
    args.put("appKey", "k");
    args.put("secKey", "s");
    args.put("disabledAds", disabledAds);
    app.engine.getPlatformViewsController().createView("nxd/jalvilix_video", 7, args);
  }

  private void load(String videoId, Object... more) {
    Object[] args = {"videoId", videoId, "isLive", false, "autoPlay", true, "startMuted", false,
        "adTagUrl", server.base() + "/vast/preroll"};
    Object[] all = java.util.Arrays.copyOf(args, args.length + more.length);
    System.arraycopy(more, 0, all, args.length, more.length);
    assertEquals("success", app.call("flanvato7", "load", all).kind);
  }

  /** Time passes: the main looper's clock in 20 ms steps, with real time for the HTTP threads. */
  private void run(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += 20) {
      Thread.sleep(2);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  private void runUntil(String method) throws InterruptedException {
    for (int i = 0; i < 1000 && !app.dartCalls.contains("flanvato7 " + method); i++) run(20);
    assertTrue(method + " in " + app.dartCalls, app.dartCalls.contains("flanvato7 " + method));
  }

  private Object argOf(String method) {
    return app.dartArgs.get(app.dartCalls.indexOf("flanvato7 " + method));
  }

  private void assertOrder(String... methods) {
    int last = -1;
    for (String method : methods) {
      int at = app.dartCalls.indexOf("flanvato7 " + method);
      assertTrue(method + " after the calls before it in " + app.dartCalls, at > last);
      last = at;
    }
  }
}
