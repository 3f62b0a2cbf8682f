package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.doapps.android.mln.MLN_ae1eaa32d10b6c886981755d579fb4d8.R;
import com.example.nxd_app.AppHarness;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativoTest {
  private static final String INIT = "nxd_app/nativo_initializer";
  private static final String SECTION = "https://news.test/weather";
  private final AppHarness app = new AppHarness();

  /** Dart prefetches, then creates the ad view; returns the row the adapter shows. */
  private View adRow(int viewId, String sectionUrl) {
    app.call(INIT, "prefetchAd", "sectionUrl", SECTION);
    View list = app.engine.getPlatformViewsController()
        .createView("nxd/nativo_ads", viewId, Collections.singletonMap("sectionUrl", sectionUrl)).getView();
    shadowOf(Looper.getMainLooper()).idle();
    return ((android.widget.ListView) list).getChildAt(0);
  }

  private boolean logged(String message) {
    return ShadowLog.getLogsForTag("NativoInitializer").stream().anyMatch(log -> log.msg.equals(message));
  }

  @Test
  public void prefetchLogsSuccessOrFailure() {
    assertEquals("success", app.call(INIT, "prefetchAd", "sectionUrl", SECTION).kind);
    assertTrue(logged("Nativo Ad prefetch success"));
    assertFalse(logged("Nativo Ad prefetch fail"));
    app.call(INIT, "prefetchAd");
    assertTrue(logged("Nativo Ad prefetch fail"));
    assertEquals("notImplemented", app.call(INIT, "other").kind);
  }

  @Test
  public void adViewPlacesTheAdAndSendsItsClick() {
    View row = adRow(3, SECTION);
    assertTrue(app.dartCalls.contains("nativo3 load-success"));
    assertFalse(app.dartCalls.contains("nativo3 load-fail"));
    String title = ((TextView) row.findViewById(R.id.preview_title)).getText().toString();
    assertTrue(title.contains("news.test/weather"));
    assertEquals(View.VISIBLE, row.findViewById(R.id.label_sponsored).getVisibility());
    row.findViewById(R.id.layout_preview).performClick();
    int click = app.dartCalls.indexOf("nativo3 ad-click");
    assertTrue(((String) app.dartArgs.get(click)).startsWith(SECTION));
  }

  @Test
  public void sectionWithoutAdSendsLoadFail() {
    View row = adRow(4, "weather");
    assertTrue(app.dartCalls.contains("nativo4 load-fail"));
    assertFalse(app.dartCalls.contains("nativo4 load-success"));
    assertEquals("", ((TextView) row.findViewById(R.id.preview_title)).getText().toString());
  }

  @Test
  public void landingPageOpensAndItsCloseReachesDart() {
    View row = adRow(5, SECTION);
    adRow(6, SECTION);
    row.findViewById(R.id.preview_title).performClick();
    assertTrue(app.dartCalls.contains("nativo5 landing-page-push"));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Activity landing = Robolectric.buildActivity(NativoNativeAdActivity.class, started).setup().get();
    assertEquals(((TextView) row.findViewById(R.id.preview_title)).getText().toString(),
        ((TextView) landing.findViewById(R.id.post_header)).getText().toString());
    landing.finish();
    shadowOf(app.controller.get()).receiveResult(started, shadowOf(landing).getResultCode(), shadowOf(landing).getResultIntent());
    assertTrue(app.dartCalls.contains("nativo5 landing-page-dismiss"));
    assertFalse(app.dartCalls.contains("nativo6 landing-page-dismiss"));
  }
}
