package com.elvivo.nxd_app;

import static com.example.nxd_app.AppHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.example.nxd_app.AppHarness;
import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.JalvilixCC608UI;
import com.jalvilix.host.VideoApiServer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media jobs of the jalvilix SDK in a session the app's view plays from the video API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JalvilixMediaTest {
  private VideoApiServer server;
  private AppHarness app;
  private View root;

  @Before
  public void startServer() throws Exception {
    server = VideoApiServer.start();
    System.setProperty("jalvilix.api.host", server.base());
    app = new AppHarness();
    Map<String, Object> args = new HashMap<>();
    args.put("appKey", "k");
    args.put("secKey", "s");
    args.put("disabledAds", true);
    root = app.engine.getPlatformViewsController().createView("nxd/jalvilix_video", 7, args).getView();
  }

  @After
  public void stopServer() {
    app.engine.getPlatformViewsController().disposeView(7);
    System.clearProperty("jalvilix.api.host");
    server.close();
  }

  @Test
  public void vastPlaylistAdsPlayBeforeTheContentAndPingTheirTracking() throws Exception {
    load("2-vast");
    WebView vpaid = root.findViewById(ResourceIds.adVpaidView);
    for (int i = 0; i < 500 && shadowOf(vpaid).getLastLoadedUrl() == null; i++) run(20);
    // the linear ad has played as the first of a pod of two (its end goes to the next ad, not to
    // the app)
    Map<?, ?> pod = (Map<?, ?>) argOf("adPodStarted");
    assertEquals(2, pod.get("numOfAds"));
    assertEquals("preroll", pod.get("type"));
    assertTrue(app.dartCalls.toString(), app.dartCalls.contains("flanvato7 onAdStart") && !app.dartCalls.contains("flanvato7 onEnd"));

    // the VPAID ad is in the VPAID view: its page's script plays it through the JS bridge
    assertTrue(shadowOf(vpaid).getLastLoadedUrl().endsWith("?device=android"));
    Object bridge = shadowOf(vpaid).getJavascriptInterface("anvvpaidinterface");
    assertEquals(server.base() + "/vpaid/2-vast-2.js", new JSONObject((String) bridge(bridge, "getConfig")).getString("adUnit"));
    int before = app.dartCalls.size();
    bridge(bridge, "dispatchEvent", "{\"eventName\":\"start\"}");
    run(100);
    assertTrue(app.dartCalls.subList(before, app.dartCalls.size()).contains("flanvato7 onStart"));
    before = app.dartCalls.size();
    bridge(bridge, "dispatchEvent", "{\"eventName\":\"complete\"}");
    // then the content, 2 s long
    runUntil("onComplete");
    assertTrue(app.dartCalls.subList(before, app.dartCalls.size()).containsAll(Arrays.asList("flanvato7 onPrepared", "flanvato7 onStart", "flanvato7 onEnd")));
    assertEquals(2000L, ((Map<?, ?>) app.dartArgs.get(app.dartCalls.lastIndexOf("flanvato7 onPlayHead"))).get("total"));
    // the linear ad pinged what its VAST names (the SDK's two event threads may swap neighbours)
    assertEquals(sorted("2-vast-1/impression", "2-vast-1/start", "2-vast-1/firstQuartile",
        "2-vast-1/midpoint", "2-vast-1/thirdQuartile", "2-vast-1/complete"), sorted(server.pings.toArray(new String[0])));
  }

  @Test
  public void streamPlaylistTagsPutItsAdBreakOnTheTimeline() throws Exception {
    withSetting(() -> JalvilixConfig.getInstance().adSettings.daiEnabled = true);
    load("4-stream");
    runUntil("onComplete");
    // the ad break is on the timeline from the first playhead; content, the ad, content again
    assertOrder("adPodList", "onAdStart");
    assertOrder("onContentStart", "onAdStart", "onContentStart", "onEnd");
    Map<?, ?> pod = (Map<?, ?>) argOf("adPodStarted");
    assertEquals(1, pod.get("numOfAds"));
    assertEquals("midroll", pod.get("type"));
    // the playhead is the content's: 4 s without the ad
    assertEquals(4000L, ((Map<?, ?>) app.dartArgs.get(app.dartCalls.lastIndexOf("flanvato7 onPlayHead"))).get("total"));
    assertEquals(sorted("4-stream/breakStart", "4-stream-1/impression", "4-stream-1/start", "4-stream-1/firstQuartile",
        "4-stream-1/midpoint", "4-stream-1/thirdQuartile", "4-stream-1/complete"), sorted(server.pings.toArray(new String[0])));
  }

  @Test
  public void id3MetadataGivesTheProgramAndItsLocalAd() throws Exception {
    load("5-id3");
    List<String> titles = shownUntil("onComplete", root.findViewById(ResourceIds.videoTitle));
    // the program beacon names the program on the control bar; the local ad cue is a one-ad pod
    // while the content plays, the return cue the content again
    assertTrue(titles.toString(), titles.contains("Program 5-id3"));
    assertOrder("onStart", "onAdStart", "onContentStart", "onEnd");
    assertEquals(1, ((Map<?, ?>) argOf("adPodStarted")).get("numOfAds"));
  }

  @Test
  public void playerCuesShowInTheCaptionOverlayAndClearAndItsSettingsRestyleThem() throws Exception {
    load("4");
    runUntil("onStart");
    app.call("flanvato7", "turnoncaptions");
    ViewGroup cc = root.findViewById(ResourceIds.jalvilixCC);
    TextView caption = (TextView) cc.getChildAt(1);
    List<String> shown = shownUntil("onEnd", caption);
    // the subtitle's cues, each over the first half of its second: shown, cleared, the next one shown
    int first = shown.indexOf(shown.stream().filter(t -> t.startsWith("Caption ")).findFirst().orElse("none"));
    assertTrue(shown.toString(), first >= 0 && shown.size() > first + 2);
    assertEquals(shown.toString(), "", shown.get(first + 1));
    assertEquals("Caption " + (Integer.parseInt(shown.get(first).substring(8)) + 1), shown.get(first + 2));

    // a long press on the caption opens its settings: a typeface and the largest size restyle it
    caption.performLongClick();
    cc.findViewById(ResourceIds.typeface_1).performClick();
    SeekBar size = cc.findViewById(ResourceIds.font_scale_seekbar).findViewById(ResourceIds.seekBar);
    shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 100, true);
    assertEquals(Typeface.SERIF, caption.getTypeface());
    assertEquals(24 * caption.getResources().getDisplayMetrics().scaledDensity, caption.getTextSize(), 0.01);
  }

  @Test
  public void ttmlCaptionsOfTheVideoFollowThePlayhead() throws Exception {
    withSetting(() -> JalvilixConfig.getInstance().sdkConfig.ttmlEnabled = true);
    load("3-cc");
    List<String> shown = shownUntil("onEnd", (TextView) ((ViewGroup) root.findViewById(ResourceIds.jalvilixCC)).getChildAt(1));
    // each line shows while the playhead is in its second, in order; a line can be missed, as the
    // SDK's two event threads may queue the lines out of order and CaptionManager walks its queue
    // in the order it got them
    List<String> lines = new ArrayList<>(shown);
    lines.removeIf(String::isEmpty);
    assertTrue(shown.toString(), !lines.isEmpty() && Arrays.asList("Line 1", "Line 2", "Line 3").containsAll(lines));
    assertEquals(shown.toString(), sorted(lines.toArray(new String[0])), lines);
  }

  @Test
  public void cc608BytesDecodeIntoThe608Rows() throws Exception {
    load("3");
    runUntil("onStart");
    app.call("flanvato7", "turnoncaptions");
    // nothing in the SDK reads 608 data from a stream: the bytes come in through the SDK's event
    // for them, as a producer would send them (pop-on: load, row 15, "HI", end of caption)
    Bundle data = new Bundle();
    data.putLong("timestamp", 1000);
    data.putByteArray("metadata", bytes(0xFC, 0x14, 0x20, 0xFC, 0x14, 0x70, 0xFC, 0x48, 0x49, 0xFC, 0x14, 0x2F));
    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_METADATA_608, data);
    TextView row15 = ((JalvilixCC608UI) ((ViewGroup) root.findViewById(ResourceIds.jalvilixCC)).getChildAt(0)).getRows()[14];
    assertTrue(shownUntil("onEnd", row15).contains("HI"));
  }

  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
    return bytes;
  }

  /**
   * Plays a first video (which sets the SDK up), then changes a setting the app leaves at its
   * default, as a host of the SDK would; the calls to Dart start over.
   */
  private void withSetting(Runnable change) throws InterruptedException {
    load("1");
    runUntil("onComplete");
    change.run();
    server.pings.clear();
    app.dartCalls.clear();
    app.dartArgs.clear();
  }

  private static List<String> sorted(String... items) {
    List<String> list = new ArrayList<>(Arrays.asList(items));
    list.sort(null);
    return list;
  }

  private void load(String videoId) {
    assertEquals("success", app.call("flanvato7", "load", "videoId", videoId, "isLive", false, "autoPlay", true,
        "startMuted", false, "adTagUrl", server.base() + "/vast/preroll").kind);
  }

  private static Object bridge(Object bridge, String name, Object... args) throws Exception {
    Method method = Arrays.stream(bridge.getClass().getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
    method.setAccessible(true);
    return method.invoke(bridge, args);
  }

  /**
   * Time passes: the main looper's clock in 20 ms steps, each with 10 ms of real time for the
   * HTTP threads and the player's 200 ms poll (so a poll sees about 400 ms of playback).
   */

  /** The texts the view shows one after the other until that call to Dart. */
  private List<String> shownUntil(String method, TextView view) throws InterruptedException {
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < 1000 && !app.dartCalls.contains("flanvato7 " + method); i++) {
      run(20);
      String text = view.getText().toString();
      if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) shown.add(text);
    }
    return shown;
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
      int at = app.dartCalls.subList(last + 1, app.dartCalls.size()).indexOf("flanvato7 " + method);
      assertTrue(method + " after the calls before it in " + app.dartCalls, at >= 0);
      last += at + 1;
    }
  }
}
