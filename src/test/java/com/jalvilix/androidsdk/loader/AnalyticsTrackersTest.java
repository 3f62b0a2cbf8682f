package com.jalvilix.androidsdk.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import com.adobe.marketing.mobile.MobileCore;
import com.comscore.Analytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.iab.omid.library.aktatech.Omid;
import com.jalvilix.androidsdk.adobe.AkamaiQosTracker;
import com.jalvilix.androidsdk.adobe.ComScoreManager;
import com.jalvilix.androidsdk.adobe.HeartbeatBasicTracker;
import com.jalvilix.androidsdk.adobe.HeartbeatFullTracker;
import com.jalvilix.androidsdk.adobe.VideoViewPingTracker;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.tracking.cloud.CloudAnalyticsClient;
import com.jalvilix.host.CloudAnalyticsServer;
import com.jalvilix.host.VideoApiServer;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.nielsen.app.sdk.g;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The analytics trackers, each through a session the SDK plays as a library caller joins it (the
 * app's view passes an empty config, so no plugin can be enabled through it): JalvilixConfig.init
 * with a config JSON enabling the plugin, SdkInfo.create, the player on a PlayerLayout, and a load
 * from the video API stand-in. Each stand-in keeps what it was sent in its CALLS list.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackersTest {
  private VideoApiServer server;
  private Activity activity;
  private PlayerLayout layout;
  private SdkInfo sdk;
  /** What the SDK reported to the caller's listeners, by name. */
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void start() throws Exception {
    server = VideoApiServer.start();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    layout = new PlayerLayout(activity);
    activity.setContentView(layout);
    for (List<String> calls : Arrays.asList(MobileCore.CALLS, Analytics.CALLS, ConvivaAnalytics.CALLS,
        com.google.android.gms.analytics.b.CALLS, MoatFactory.CALLS, g.CALLS, Omid.CALLS)) {
      calls.clear();
    }
    // each test's cloud analytics session is the process's first
    ReflectionHelpers.setStaticField(CloudAnalyticsClient.class, "instance", null);
  }

  @After
  public void stop() {
    if (sdk != null) sdk.close();
    server.close();
  }

  /** Sets the SDK up with config (' for ", $ for the server) and loads videoId. */
  private void play(String videoId, String config, boolean serverSideAds) throws Exception {
    JalvilixConfig.init(activity, "k", "s", new JSONObject(config.replace('\'', '"').replace("$", server.base())), server.base());
    JalvilixConfig.getInstance().adSettings.daiEnabled = serverSideAds;
    sdk = SdkInfo.create(activity, (event, data) -> events.add(event.name()) && false,
        (event, message, data) -> events.add(event.name()) && false);
    sdk.playerApi.initialize(activity, layout);
    sdk.playerApi.startSession(videoId, VideoType.VIDEO_TYPE_MCP, PlaybackOptions.create());
  }

  /** Time passes: the main looper's clock in 20 ms steps, at about one and a half times real time. */
  private static void run(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += 20) {
      Thread.sleep(13);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  private static void runUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) run(20);
  }

  /** Plays to the end of the playlist, pausing for half a second a second into the content. */
  private void playThrough(boolean pause) throws InterruptedException {
    if (pause) {
      runUntil(() -> events.contains("STREAMINFO_CONTENT_STARTED"));
      run(1000);
      sdk.playerApi.pause(); // the API's pause
      run(500);
      sdk.playerApi.resume(); // its resume
    }
    runUntil(() -> events.contains("VIDEO_PLAYLIST_COMPLETED"));
    assertTrue("playlist completed in " + events, events.contains("VIDEO_PLAYLIST_COMPLETED"));
    run(300);
  }

  /**
   * Each fragment is in a call after the one the fragment before it is in. Events published
   * together may reach the trackers in either order (the SDK dispatches them on two threads), so
   * only calls that events apart in time make are checked for order.
   */
  private static void assertCalls(List<String> calls, String... fragments) {
    List<String> copy = new ArrayList<>(calls);
    int at = 0;
    for (String fragment : fragments) {
      while (at < copy.size() && !copy.get(at).contains(fragment)) at++;
      assertTrue(fragment + " (in order) in " + copy, at < copy.size());
      at++;
    }
  }

  private static int count(List<String> calls, String fragment) {
    int n = 0;
    for (String call : new ArrayList<>(calls)) {
      if (call.contains(fragment)) n++;
    }
    return n;
  }

  private static String call(List<String> calls, String prefix) {
    for (String call : new ArrayList<>(calls)) {
      if (call.startsWith(prefix)) return call;
    }
    return "none " + prefix + " in " + calls;
  }

  @Test
  public void adobeMediaTracksTheSessionItsAdBreakAndPlayback() throws Exception {
    play("4", "{'plugins': {'dfp': {'prerollAdTag': '$/vast/pre?ads=2&duration=1'}, 'adobeExperienceConfig': {'adobeAppId': 'a1',"
        + " 'mapping': {'videoName': 'show', 'video': {'context': {'a.media.genre': 'genre', 'channel': '{{CHANNEL_ID}}'}}}}}}", false);
    playThrough(true);
    assertCalls(MobileCore.CALLS, "registerExtension(Media)", "start()", "createTracker()", "trackSessionStart(", "trackEvent(AdStart, {name=pre ad 2",
        "trackEvent(AdComplete", "trackEvent(AdBreakComplete", "trackEvent(ChapterStart", "trackPause()", "trackPlay()",
        "trackEvent(ChapterComplete", "trackComplete()");
    // the pod and its first ad start together
    assertCalls(MobileCore.CALLS, "trackSessionStart(", "trackEvent(AdBreakStart, {name=Pre-roll", "trackEvent(AdStart, {name=pre ad 2");
    assertCalls(MobileCore.CALLS, "trackSessionStart(", "trackEvent(AdStart, {name=pre ad 1", "trackEvent(AdStart, {name=pre ad 2");
    String session = call(MobileCore.CALLS, "trackSessionStart(");
    // the video name mapped to the derived metadata's show, the context from the mapping
    assertTrue(session, session.contains("name=Show 4") && session.contains("length=4.0") && session.contains("streamType=vod"));
    assertTrue(session, session.contains("a.media.genre=News") && session.contains("channel=upload-4"));
  }

  @Test
  public void comScoreTagsTheAdAndTheContentAsTheyPlay() throws Exception {
    play("3", "{'plugins': {'dfp': {'prerollAdTag': '$/vast/pre?duration=1'}, 'comscore': {'c2': 'c2-1', 'appname': 'nxd'}}}", false);
    playThrough(true);
    assertCalls(Analytics.CALLS, "addClient(PublisherConfiguration{publisherId=c2-1})", "setApplicationName(nxd)", "start()",
        "createPlaybackSession()", "setMetadata(AdvertisementMetadata{mediaType=211", "notifyPlay()", "notifyEnd()",
        "setMetadata(ContentMetadata{uniqueId=upload-3", "notifyPlay()", "notifyEnd()", "setMetadata(ContentMetadata", "notifyPlay()",
        "notifyEnd()");
    assertTrue(call(Analytics.CALLS, "setMetadata(ContentMetadata"), call(Analytics.CALLS, "setMetadata(ContentMetadata").contains("length=3000"));
  }

  @Test
  public void convivaReportsTheSessionAndItsAd() throws Exception {
    play("3", "{'plugins': {'dfp': {'prerollAdTag': '$/vast/pre?duration=1'}, 'conviva': {'customerKey': 'ck', 'gatewayUrl': '$/conviva'}}}", false);
    playThrough(false);
    sdk.close();
    sdk = null;
    assertCalls(ConvivaAnalytics.CALLS, "init(ck, {gatewayUrl=" + server.base() + "/conviva", "buildVideoAnalytics()", "buildAdAnalytics()",
        "video.reportPlaybackRequested(", "ad.reportAdStarted()", "ad.reportAdEnded()", "video.reportAdBreakEnded()",
        "video.reportPlaybackMetric(Conviva.playback_state, PLAYING)", "video.reportPlaybackEnded()", "video.release()", "release()");
    // the pod and its ad start together
    assertCalls(ConvivaAnalytics.CALLS, "video.reportPlaybackRequested(", "video.reportAdBreakStarted(", "ad.reportAdEnded()");
    assertTrue(call(ConvivaAnalytics.CALLS, "ad.setAdInfo("), call(ConvivaAnalytics.CALLS, "ad.setAdInfo(").contains("Conviva.assetName=pre ad 1"));
  }

  @Test
  public void googleAnalyticsSendsLoadStartAndCheckpoints() throws Exception {
    play("4", "{'plugins': {'googleanalytics': {'tracker_id': 'UA-1'}}}", false);
    playThrough(false);
    List<String> hits = com.google.android.gms.analytics.b.CALLS;
    assertCalls(hits, "newTracker(UA-1)", "&ea=video: player load", "&ea=video: 25% viewed", "&ea=video: 50% viewed",
        "&ea=video: 75% viewed", "&ea=video: complete");
    // the start and the content start come together
    assertCalls(hits, "&ea=video: player load", "&ea=video:start", "&ea=video: 25% viewed");
    assertCalls(hits, "&ea=video: player load", "&ea=video: content start", "&ea=video: 25% viewed");
    assertTrue(call(com.google.android.gms.analytics.b.CALLS, "send("), call(com.google.android.gms.analytics.b.CALLS, "send(").contains("&el=Video 4"));
  }

  @Test
  public void moatTracksEachAd() throws Exception {
    play("2", "{'plugins': {'dfp': {'prerollAdTag': '$/vast/pre?ads=2&duration=1'}, 'moat': {'partnerCode': 'moat-1'}}}", false);
    playThrough(false);
    String[] start = {"createCustomTracker(moat-1)", "trackVideoAd({}, 1000, JalvilixSurfaceView)", "dispatchEvent(AD_EVT_START@0)"};
    List<String> both = new ArrayList<>(Arrays.asList(start));
    both.addAll(Arrays.asList(start));
    assertCalls(MoatFactory.CALLS, both.toArray(new String[0]));
    // the quartiles of a short ad come close together
    for (String each : Arrays.asList("AD_EVT_FIRST_QUARTILE@", "AD_EVT_MID_POINT@", "AD_EVT_THIRD_QUARTILE@", "AD_EVT_COMPLETE", "stopTracking()")) {
      assertEquals(each + " in " + MoatFactory.CALLS, 2, count(MoatFactory.CALLS, each));
    }
  }

  @Test
  public void macroManagerFillsTemplatesFromTheSession() throws Exception {
    play("4", "{'plugins': {'dfp': {'prerollAdTag': '$/vast/pre?duration=2'}}}", false);
    String template = "c={{CHANNEL_ID}}&t={{STREAMTYPE}}&ad={{AD_POD_TYPE}}&len={{COMSCORE_CLIP_LENGTH}}&u={{VIDEO_URL}}&p={{PLAYER_NAME}}";
    // while the pre-roll plays, the clip length is the ad's
    String duringAd = "c=upload-4&t=VOD&ad=preroll&len=2000&u=" + server.base() + "/hls/4/vod.m3u8&p=Jalvilix Android SDK";
    runUntil(() -> duringAd.equals(MacroManager.getInstance().replaceMacros(template)));
    assertEquals(duringAd, MacroManager.getInstance().replaceMacros(template));
  }

  @Test
  public void openMeasurementRunsAnAdSessionWithTheAdsVerificationScripts() throws Exception {
    play("3", "{'plugins': {'dfp': {'server_url': '$/dai'}, 'openMeasurement': {'partnerName': 'jalvilix', 'partnerVersion': '6.1.1',"
        + " 'omidJsServiceUrl': '$/omid/omsdk.js'}}}", true);
    playThrough(false);
    // the session's context: the partner and the ad's verification script with its parameters
    assertCalls(Omid.CALLS, "activate(true)",
        "createAdSession(VIDEO BEGIN_TO_RENDER NATIVE/NATIVE, jalvilix/6.1.1 [verifier.test-omid " + server.base() + "/omid/verify.js video=3])",
        "registerAdView(PlayerLayout)", "addFriendlyObstruction(JalvilixControlBarUI", "startSession()", "loaded(nonSkippable autoPlay=true PREROLL)",
        "impressionOccurred()", "start(2.0, 1.0)", "finishSession()");
  }

  @Test
  public void videoViewPingsReachThePingerAndTheServer() throws Exception {
    play("9", "{'plugins': {'dfp': {'server_url': '$/dai'}}}", true);
    runUntil(() -> server.pings.size() >= 2);
    String ping = "videoView?video=9";
    assertEquals(Arrays.asList(ping + "&init=1&ct=0", ping + "&init=0&ct=5"), server.pings.subList(0, 2));
  }

  @Test
  public void nielsenDcrAndDtvrReportThePlaybackAndDtvrForwardsId3() throws Exception {
    play("5d", "{'plugins': {'nielsendcr': {'app_id': 'dcr-1', 'channel': 'news', 'mapping': {'content': {'program': 'show'}}},"
        + " 'nielsentvr': {'app_id': 'tvr-1', 'mapping': {'program': 'show', 'type': '{{STREAMTYPE}}'}}}}", false);
    playThrough(true);
    // DCR starts with the video and stops on the pause; DTVR starts on the resume (its first
    // ticks leave time for a pre-roll) and forwards the stream's Nielsen ID3 tags
    assertCalls(g.CALLS, "\"appid\":\"dcr-1\"", "\"appid\":\"tvr-1\"", "play({ \"channelName\" : \"news\" })",
        "loadMetadata({\"program\":\"Show 5d\"})", "stop()", "play({ \"channelName\" : \"news\" })", "play({\"channelName\"",
        "loadMetadata({\"program\":\"Show 5d\",\"type\":\"VOD\"})", "setPlayheadPosition(2)", "sendID3(www.nielsen.com/5/3)", "stop()");
  }

  /** The host's TLS is the JDK's, which the Conscrypt provider breaks. */
  @Test
  @ConscryptMode(ConscryptMode.Mode.OFF)
  public void cloudVideoAnalyticsGetsItsConfigAndSendsTheSessionsEvents() throws Exception {
    try (CloudAnalyticsServer host = CloudAnalyticsServer.start()) {
      play("3", "{'plugins': {'cloudVideoAnalytics': {'trackerId': 'trk-1', 'configUrl': '" + host.base() + "'}}}", false);
      playThrough(true);
      List<String> names = new ArrayList<>();
      for (JSONObject event : host.events()) names.add(event.getString("event"));
      assertCalls(names, "player_loaded", "video_start", "content_start", "interaction_video_pause", "interaction_video_play",
          "playing", "video_complete");
      JSONObject loaded = host.events().get(names.indexOf("player_loaded"));
      assertEquals("trk-1", loaded.getString("tracker_id"));
      assertEquals(activity.getPackageName(), loaded.getString("bundle_id"));
    }
  }

  @Test
  @ConscryptMode(ConscryptMode.Mode.OFF)
  public void cloudVideoAnalyticsTurnedOffByItsConfigSendsNothing() throws Exception {
    try (CloudAnalyticsServer host = CloudAnalyticsServer.start()) {
      play("3", "{'plugins': {'cloudVideoAnalytics': {'trackerId': 'off-1', 'configUrl': '" + host.base() + "'}}}", false);
      playThrough(true);
      assertTrue(host.events().isEmpty());
    }
  }

  @Test
  public void analyticsManagerBuildsTheEnabledTrackersAndRunsEachHook() throws Exception {
    JalvilixConfig.init(activity, "k", "s", new JSONObject("{\"plugins\": {\"akamaiqos\": {}, \"heartbeat\": {}}}"), server.base());
    AnalyticsManager manager = new AnalyticsManager(activity);
    for (Class<?> built : Arrays.asList(MacroManager.class, AkamaiQosTracker.class, HeartbeatFullTracker.class, VideoViewPingTracker.class)) {
      assertNotNull(built.getSimpleName(), manager.findTracker(built.getName()));
    }
    assertNull(manager.findTracker(HeartbeatBasicTracker.class.getName()));
    assertNull(manager.findTracker(ComScoreManager.class.getName()));
    manager.setPlayer(layout);
    assertEquals(false, manager.onEvent(PlayerEvent.VIDEO_LOAD_STARTED, "", new Bundle()));
    assertEquals(false, manager.handleEvent(PlayerEvents.AdEvent2.LOAD_REQUESTED, new Bundle()));
    assertEquals(false, manager.onPlayerEvent(PlaybackEvent.VIDEO_PAUSED, new Bundle()));
    manager.close();
  }
}
