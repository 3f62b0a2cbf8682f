package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.example.nxd_app.AppHarness;
import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.player.PlayerLayout;

import io.flutter.plugin.platform.PlatformView;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalvilixViewTest {

  @Test
  public void viewSetsUpTheSdkOnItsPlayerLayoutAndDisposeShutsItDown() throws Exception {
    // the video API answers nothing here: a port of this machine with no server behind it
    try (ServerSocket socket = new ServerSocket(0)) {
      System.setProperty("jalvilix.api.host", "http://127.0.0.1:" + socket.getLocalPort());
    }
    try {
      createLoadAndDispose();
    } finally {
      System.clearProperty("jalvilix.api.host");
    }
  }

  private void createLoadAndDispose() throws Exception {
    AppHarness app = new AppHarness();
    HashMap<String, Object> args = new HashMap<>();
    args.put("appKey", "k");
    args.put("secKey", "s");
    args.put("disabledAds", true);
    PlatformView view = app.engine.getPlatformViewsController().createView("nxd/jalvilix_video", 7, args);
    PlayerLayout layout = (PlayerLayout) ((ViewGroup) view.getView()).getChildAt(0);
    assertEquals(null, requestThread());

    // the first load sets the SDK up with the view's keys and binds its player to the layout
    assertEquals("success", app.call("flanvato7", "load", "videoId", "123", "isLive", false,
        "autoPlay", true, "startMuted", false, "adTagUrl", null).kind);
    Thread sdk = requestThread();
    assertTrue(sdk != null && sdk.isAlive());
    ImageButton fullscreen = layout.findViewById(R.id.fullscreenButton);
    assertEquals(R.drawable.fullscreen_none, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());
    // SDK events reach Dart on the view's channel
    for (int i = 0; i < 100 && !app.dartCalls.contains("flanvato7 mystery"); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(app.dartCalls.contains("flanvato7 mystery"));

    app.engine.getPlatformViewsController().disposeView(7);
    sdk.join(2000);
    assertFalse(sdk.isAlive());
  }

  private static Thread requestThread() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("JalvilixSDK Request Handler") && thread.isAlive()) return thread;
    }
    return null;
  }
}
