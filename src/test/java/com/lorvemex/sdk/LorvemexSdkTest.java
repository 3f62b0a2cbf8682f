package com.lorvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import com.lorvemex.host.LorvemexServer;
import com.lorvemex.host.ShadowHookedWebView;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The lorvemex jobs, run as the README's example: Settings.create, then initialize. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHookedWebView.class})
public class LorvemexSdkTest {
  private static final String ID = "0123456789abcdefghijABCDE-_";
  private static final String CONFIG = "/" + ID + "/sdk/5.0.4/config.js";
  private static final String WRAP = "/sdk/5.0.4/000000000000/wrap.js";
  private static final String PAGE = "<html><head><title>t</title></head><body></body></html>";
  private LorvemexServer server;

  @Before
  public void setUp() throws Exception {
    server = LorvemexServer.start();
    System.setProperty("lorvemex.cdnBaseUrl", server.base());
    // Each test starts a new process's SDK: drop the instances and the runtime flag of the last.
    ReflectionHelpers.setStaticField(LorvemexSdk.class, "activeInstance", null);
    ReflectionHelpers.setStaticField(LorvemexSdk.class, "initInstance", null);
    ReflectionHelpers.setStaticField(Runtime.class, "initialized", false);
  }

  @After
  public void tearDown() {
    LorvemexSdk.InstanceHolder active = LorvemexSdk.Companion.getActiveInstance();
    if (active != null) {
      ScheduledExecutorService timer = ReflectionHelpers.getField(active.getInstance(), "timer");
      if (timer != null) timer.shutdownNow();
    }
    server.close();
    System.clearProperty("lorvemex.cdnBaseUrl");
  }

  @Test
  public void settingsAcceptAValidPropertyIdAndRejectABadOne() {
    Result<Settings, LorvemexException> ok = Settings.Companion.create(ID, null, null, null);
    assertEquals(ID, ((Result.Success<Settings>) ok).getValue().getPropertyId().getValue());
    Result<Settings, LorvemexException> bad = Settings.Companion.create("short", null, null, null);
    LorvemexException e = ((Result.Failure<LorvemexException>) bad).getError();
    assertTrue(e instanceof LorvemexException.PropertyIdCreationException);
    assertTrue(e.getDescription(), e.getDescription().contains("invalid format <short>"));
  }

  @Test
  public void initializeHandsOverTheSdkOnceConfigAndScriptAreIn() {
    serve("");
    Result<?, ?> result = initialize();
    LorvemexSdk sdk = (LorvemexSdk) ((Result.Success<?>) result).getValue();
    assertSame(sdk, LorvemexSdk.Companion.getActiveInstance().getInstance());
    assertNotNull(sdk.getHookId());
    assertTrue(server.requests().contains("GET " + CONFIG));
    assertTrue(server.requests().contains("GET " + WRAP));
  }

  @Test
  public void initializeReportsAConfigFetchFailure() {
    Result<?, ?> result = initialize();
    LorvemexException e = (LorvemexException) ((Result.Failure<?>) result).getError();
    assertTrue(e instanceof LorvemexException.ConfigCdnRetrievalException);
    assertTrue(e.getDescription(), e.getDescription().contains("failure code <404>"));
    // once the config is there, a later initialize starts the SDK
    serve("");
    assertTrue(initialize() instanceof Result.Success);
  }

  @Test
  public void hookInjectsTheScriptIntoPagesButNotIntoExcludedUrls() {
    serve("");
    initialize();
    WebView webView = new WebView(RuntimeEnvironment.getApplication());
    String html = load(webView, "https://news.example/a");
    String name = WebView_Hooks.Companion.getJsInterfaceName();
    assertTrue(html, html.startsWith("<html><head>\n<script>\nvar settings = {"));
    assertTrue(html, html.contains("\"propertyId\":\"" + ID + "\""));
    assertTrue(html, html.contains("\"interface_toNative\": {"));
    assertTrue(html, html.contains(name + ".postWerrorMessage(payload)"));
    assertTrue(html, html.endsWith("};\n</script>\n<title>t</title></head><body></body></html>"));
    assertTrue(shadowOf(webView).getJavascriptInterface(name) instanceof WebView_Interface);
    assertEquals(PAGE, load(new WebView(RuntimeEnvironment.getApplication()), "https://excluded.example/"));
  }

  @Test
  public void pageErrorReportReachesTheMetricsServer() throws Exception {
    serve("");
    initialize();
    WebView webView = new WebView(RuntimeEnvironment.getApplication());
    load(webView, "https://news.example/a");
    WebView_Interface bridge =
        (WebView_Interface) shadowOf(webView).getJavascriptInterface(WebView_Hooks.Companion.getJsInterfaceName());
    String werror = "{\"label\":\"PageError\",\"src\":\"InWebView\",\"message\":{\"text\":\"boom\"},"
        + "\"property_id\":\"" + ID + "\",\"uh\":\"wt_page\"}";
    bridge.postWerrorMessage(Base64.encodeToString(werror.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    await(() -> !server.werrors().isEmpty());
    JSONObject posted = new JSONObject(new String(Base64.decode(server.werrors().get(0), Base64.NO_WRAP), StandardCharsets.UTF_8));
    assertEquals("PageError", posted.getString("label"));
    assertEquals("boom", posted.getJSONObject("message").getString("text"));
  }

  @Test
  public void timerRefetchesTheConfigAndReconfigures() {
    serve(",\"inApp.config.timeToLive\":1");
    initialize();
    serve(",\"inApp.config.timeToLive\":1,\"inApp.integration.script.version\":\"000000000002\"");
    server.put("/sdk/5.0.4/000000000002/wrap.js", "var second = '$lorvemex_settings';");
    await(() -> load(new WebView(RuntimeEnvironment.getApplication()), "https://news.example/b").contains("var second = {"));
    assertTrue(server.requests().stream().filter(r -> r.equals("GET " + CONFIG)).count() >= 2);
  }

  /** Serves a config whose hosts are the local server, and the integration script. */
  private void serve(String extra) {
    server.put(CONFIG, "{\"common\":{\"global.servers.metrics\":\"" + server.base() + "\","
        + "\"inApp.servers.integration.script\":\"" + server.base() + "\","
        + "\"inApp.sampling.environment.rate\":0,"
        + "\"inApp.exclusion.environment.policy\":\"allow<-exclude<-include\","
        + "\"inApp.exclusion.environment.exclude\":{\"urlRegexes\":[\"excluded\"]}" + extra + "}}");
    server.put(WRAP, "var settings = '$lorvemex_settings';");
  }

  /** The README example; Robolectric's SDK 35 is run as an API 33 device, which the SDK supports. */
  private Result<?, ?> initialize() {
    Settings settings = ((Result.Success<Settings>) Settings.Companion.create(ID, null, null, null)).getValue();
    AtomicReference<Result<?, ?>> result = new AtomicReference<>();
    int sdkInt = Build.VERSION.SDK_INT;
    String release = Build.VERSION.RELEASE;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
    ShadowBuild.setVersionRelease("13");
    try {
      LorvemexSdk.Companion.initialize(settings, result::set);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
      ShadowBuild.setVersionRelease(release);
    }
    await(() -> result.get() != null);
    return result.get();
  }

  private static String load(WebView webView, String url) {
    webView.loadDataWithBaseURL(url, PAGE, "text/html", "utf-8", null);
    return shadowOf(webView).getLastLoadDataWithBaseURL().data;
  }

  private static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      assertFalse("timed out", System.currentTimeMillis() > end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
