package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.example.nxd_app.AppHarness;
import com.example.nxd_app.AppHarness.Reply;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
  private static final String INIT = "nxd_app/amazon_initializer";

  @Test
  public void initializeOnceWithAnAppId() {
    AppHarness app = new AppHarness();
    assertEquals("MISSING_PARAMETER", app.call(INIT, "initialize", "appId", " ").code);
    Reply first = app.call(INIT, "initialize", "appId", "app-1", "testMode", true);
    assertEquals("success", first.kind);
    assertNull(first.value);
    assertEquals("ALREADY_INITIALIZED", app.call(INIT, "initialize", "appId", "app-1").code);
  }

  @Test
  public void createLoaderOpensItsChannelAndDisposeClosesIt() {
    AppHarness app = new AppHarness();
    assertEquals(true, app.call(INIT, "createLoader", "slotId", "s1").value);
    String loader = "nxd_app/amazon_a9_loader/s1";
    assertEquals("success", app.call(loader, "loadAd", "width", 320, "height", 50, "slotId", "s1").kind);
    Reply disposed = app.call(INIT, "disposeAd", "slotId", "s1");
    assertEquals("success", disposed.kind);
    assertNull(disposed.value);
    assertEquals("notImplemented", app.call(loader, "loadAd", "width", 320, "height", 50, "slotId", "s1").kind);
    assertEquals("MISSING_PARAMETER", app.call(INIT, "createLoader").code);
    assertEquals("notImplemented", app.call(INIT, "other").kind);
  }

  @Test
  public void loadAdAnswersTargetingForTheRequestedSlot() {
    AppHarness app = new AppHarness();
    app.call(INIT, "createLoader", "slotId", "s2");
    String loader = "nxd_app/amazon_a9_loader/s2";
    Map<?, ?> targeting = (Map<?, ?>) app.call(loader, "loadAd", "width", 300, "height", 250, "slotId", "s2").value;
    assertEquals("s2:300x250", targeting.get("amznslots"));
    assertNotNull(targeting.get("amzn_b"));
    assertNotNull(targeting.get("amzn_h"));
    assertNotNull(targeting.get("amznp"));
    assertEquals("MISSING_PARAMETERS", app.call(loader, "loadAd", "width", 300, "slotId", "s2").code);
    assertEquals("MISSING_PARAMETERS", app.call(loader, "loadAd", "width", 300, "height", 250, "slotId", "").code);
    assertEquals("DTB_AD_ERROR", app.call(loader, "loadAd", "width", 0, "height", 0, "slotId", "s2").code);
  }
}
