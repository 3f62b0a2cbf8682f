package com.elvivo.nxd_app;

import static com.example.nxd_app.AppHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import com.example.nxd_app.AppHarness;
import com.google.android.exoplayer2.j2;
import com.google.android.exoplayer2.trackselection.t;
import com.google.android.exoplayer2.trackselection.x;
import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.player.JalvilixPlayer2;
import com.jalvilix.host.VideoApiServer;
import io.flutter.plugin.common.MethodCall;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
  public void stopServer() throws Exception {
    app.engine.getPlatformViewsController().disposeView(7);
    // a player poll that waits on the main looper ends here, not in the next test's SDK
    run(500);
    Thread sdk = requestThread();
    if (sdk != null) sdk.join(5000);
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
    // the SDK's player is bound to the view's PlayerLayout
    View root = app.engine.getPlatformViewsController().getView(7).getView();
    ImageButton fullscreen = root.findViewById(R.id.fullscreenButton);
    assertEquals(R.drawable.fullscreen_none, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());

    // a video the API does not know: its load fails, reported as the code reports it
    int before = app.dartCalls.size();
    load("unknown");
    AppHarness.runUntil(() -> app.dartCalls.size() >= before + 2);
    run(200);
    assertEquals("[flanvato7 mystery, flanvato7 mystery]", app.dartCalls.subList(before, app.dartCalls.size()).toString());
  }

  @Test
  public void playShowsThePrerollThenTheContentThenThePostroll() throws Exception {
    view(false);
    load("2", "adTagUrl", server.base() + "/vast/preroll?ads=2&duration=1");
    assertEquals("success", app.call("flanvato7", "play", "skipAds", true).kind);
    runUntil("onComplete");
    assertOrder("adPodStarted", "onAdStart", "AD_ALL_ADS_COMPLETED", "onStart", "onEnd", "onComplete");
    assertEquals(2, ((Map<?, ?>) argOf("adPodStarted")).get("numOfAds"));
    // after the content the post-roll tag plays: the pre-roll's with "postroll" in its place
    assertTrue(app.dartCalls.lastIndexOf("flanvato7 onAdStart") > app.dartCalls.indexOf("flanvato7 onEnd"));
    assertEquals("[preroll ad 1, preroll ad 2, postroll ad 1, postroll ad 2]", params("onAdStart", "adTitle"));
    assertEquals("[pre-roll, post-roll]", params("AD_COMPLETED", "type"));
    assertFalse(app.dartCalls.contains("flanvato7 AD_AD_PROGRESS"));
  }

  @Test
  public void aLoadAfterThePrerollEndedPlaysItsOwnPrerollThenItsVideo() throws Exception {
    view(false);
    load("2", "adTagUrl", server.base() + "/vast/preroll?duration=1");
    app.call("flanvato7", "play", "skipAds", true);
    runUntil("onStart");
    int before = app.dartCalls.size();
    load("5", "adTagUrl", server.base() + "/vast/preroll?duration=1");
    app.call("flanvato7", "play", "skipAds", true);
    AppHarness.runUntil(() -> app.dartCalls.subList(before, app.dartCalls.size()).contains("flanvato7 onStart"));
    List<String> next = app.dartCalls.subList(before, app.dartCalls.size());
    assertTrue(next.toString(), next.contains("flanvato7 onAdStart") && next.contains("flanvato7 onStart"));
    Map<?, ?> loaded = (Map<?, ?>) app.dartArgs.get(app.dartCalls.lastIndexOf("flanvato7 onVideoLoadSuccess"));
    assertEquals("5", new JSONObject((String) loaded.get("videoJson")).getString("video_id"));
  }

  @Test
  public void aLoadWithoutAdsAfterThePrerollEndsWithoutAPostroll() throws Exception {
    view(false);
    load("30", "adTagUrl", server.base() + "/vast/preroll?duration=1");
    app.call("flanvato7", "play", "skipAds", true);
    runUntil("onStart");
    int ads = count("onAdStart");
    load("1", "withoutAds", true);
    runUntil("onComplete");
    assertEquals(ads, count("onAdStart"));
  }

  @Test
  public void skipAdsDecidesWhetherAPausedPrerollEndsOrWaits() throws Exception {
    view(false);
    load("2", "adTagUrl", server.base() + "/vast/preroll?duration=30");
    app.call("flanvato7", "play", "skipAds", false);
    runUntil("onAdStart");
    // without skipAds a pause is reported, and play resumes the ad
    app.call("flanvato7", "pause", "skipAds", false);
    runUntil("onPause");
    assertEquals(true, ((Map<?, ?>) argOf("onPause")).get("isAd"));
    app.call("flanvato7", "play", "skipAds", true);
    runUntil("onResume");
    assertFalse(app.dartCalls.contains("flanvato7 AD_COMPLETED"));
    // with skipAds a pause ends the pre-roll and the content plays
    app.call("flanvato7", "pause", "skipAds", true);
    runUntil("onStart");
    assertEquals("[pre-roll]", params("AD_COMPLETED", "type"));
  }

  @Test
  public void controlsReachTheSdkPlayer() throws Exception {
    view(true);
    load("6");
    runUntil("onStart");
    app.call("flanvato7", "pause", "skipAds", true);
    runUntil("onPause");
    // paused, a position in the status's unit (ms): 5000 of 6000 is 83 percent, 4980 ms
    assertEquals("success", send("seek", 5000.0));
    j2 exo = (j2) field(sdkPlayer(), "exoPlayer");
    AppHarness.runUntil(() -> exo.o() == 4980);
    assertEquals(4980, exo.o());
    app.call("flanvato7", "play", "skipAds", true);
    runUntil("onResume");
    // the view answers for its post-roll player, the SDK for the content
    send("mute", null);
    AppHarness.runUntil(() -> exo.getVolume() == 0 && count("onMute") == 2);
    assertEquals(2, count("onMute"));
    int unmuted = count("onUnmute");
    send("unmute", null);
    AppHarness.runUntil(() -> exo.getVolume() == 1 && count("onUnmute") == unmuted + 2);
    assertEquals(unmuted + 2, count("onUnmute"));
    send("setvolume", 0.5);
    assertEquals(0.5f, exo.getVolume(), 0);

    // captions toggle between the English track and none
    t selector = sdkPlayer().getTrackSelector();
    x.a tracks = selector.l();
    int text = 0;
    while (tracks.f(text) != 3) text++;
    int renderer = text;
    send("turnoncaptions", null);
    AppHarness.runUntil(() -> selector.b().m(renderer, tracks.g(renderer)) != null);
    assertFalse(selector.b().l(text));
    send("turnoncaptions", null);
    AppHarness.runUntil(() -> selector.b().l(renderer));
    assertTrue(selector.b().l(text));
    assertEquals("notImplemented", send("fastForward", null));
  }

  @Test
  public void mediaVolumeMutesAtZeroAndUnmutesAboveIt() throws Exception {
    view(true);
    volume(4);
    assertEquals("[flanvato7 onUnmute, flanvato7 onUnmute]", app.dartCalls.toString());
    volume(4);
    volume(0);
    assertEquals("[flanvato7 onUnmute, flanvato7 onUnmute, flanvato7 onMute, flanvato7 onMute]", app.dartCalls.toString());
  }

  @Test
  public void disposeReleasesTheAdPlayersTheSdkAndTheObserver() throws Exception {
    view(false);
    load("2", "adTagUrl", server.base() + "/vast/preroll?duration=3");
    app.call("flanvato7", "play", "skipAds", true);
    runUntil("onAdStart");
    app.engine.getPlatformViewsController().disposeView(7);
    int calls = app.dartCalls.size();
    // the pre-roll stops (no completion, no content), the SDK's request thread ends, and a volume
    // change is no longer seen
    run(4000);
    volume(4);
    assertEquals(calls, app.dartCalls.size());
    assertEquals(null, requestThread());
    assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .getContentObservers(Settings.System.CONTENT_URI).isEmpty());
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
    Object[] all = Arrays.copyOf(args, args.length + more.length);
    System.arraycopy(more, 0, all, args.length, more.length);
    assertEquals("success", app.call("flanvato7", "load", all).kind);
  }


  private void runUntil(String method) throws InterruptedException {
    AppHarness.runUntil(() -> app.dartCalls.contains("flanvato7 " + method));
    assertTrue(method + " in " + app.dartCalls, app.dartCalls.contains("flanvato7 " + method));
  }


  private int count(String method) {
    return Collections.frequency(app.dartCalls, "flanvato7 " + method);
  }

  private Object argOf(String method) {
    return app.dartArgs.get(app.dartCalls.indexOf("flanvato7 " + method));
  }

  /** The value under key of the params of each call of method that has them. */
  private String params(String method, String key) {
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < app.dartCalls.size(); i++) {
      if (app.dartCalls.get(i).equals("flanvato7 " + method) && app.dartArgs.get(i) != null) {
        values.add(((Map<?, ?>) ((Map<?, ?>) app.dartArgs.get(i)).get("params")).get(key));
      }
    }
    return values.toString();
  }

  /** A call from Dart with a plain argument. */
  private String send(String method, Object argument) {
    AppHarness.Reply reply = new AppHarness.Reply();
    app.messenger().dispatch("flanvato7", new MethodCall(method, argument), reply);
    shadowOf(Looper.getMainLooper()).idle();
    return reply.kind;
  }

  /** The user sets the media volume: the system settings change. */
  private void volume(int value) {
    // the view's context, the activity, has an AudioManager of its own here
    Context context = app.controller.get();
    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    context.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The SDK's media player, as the view's SDK holds it. */
  private JalvilixPlayer2 sdkPlayer() throws Exception {
    SdkInfo sdk = (SdkInfo) field(app.engine.getPlatformViewsController().getView(7), "jalvilixSdk");
    return (JalvilixPlayer2) field(sdk.playerApi.getPlayer(), "mediaPlayerManager");
  }

  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static Thread requestThread() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("JalvilixSDK Request Handler") && thread.isAlive()) return thread;
    }
    return null;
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
