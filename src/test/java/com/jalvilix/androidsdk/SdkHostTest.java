package com.jalvilix.androidsdk;

import static com.example.nxd_app.AppHarness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.SdkCore;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.player.JalvilixTrackSelectionView;
import com.jalvilix.androidsdk.player.PalNonceController;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.host.VideoApiServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs the app's view can't start, run as a library caller of the SDK would: its own activity,
 * config and player layout, a video from the video API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHostTest {
  /** A host activity of the AppCompat kind, which the caption track dialog needs. */
  public static class Host extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle state) {
      setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
      super.onCreate(state);
    }
  }

  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private VideoApiServer server;
  private SdkInfo sdk;
  private PlayerLayout layout;

  @Before
  public void startServer() throws Exception {
    server = VideoApiServer.start();
    System.setProperty("jalvilix.api.host", server.base());
  }

  @After
  public void stopServer() {
    if (sdk != null) sdk.close();
    System.clearProperty("jalvilix.api.host");
    server.close();
  }

  @Test
  public void palNonceGoesIntoTheVideoRequest() throws Exception {
    play(Robolectric.buildActivity(Activity.class).setup().get(), "{\"plugins\":{\"pal\":{}}}", "2");
    runUntil("VIDEO_STARTED");
    PalNonceController pal = (PalNonceController) ((SdkCore) sdk).mediaBackend.findTracker(PalNonceController.class.getName());
    assertNotNull(pal.getNonce());
    JSONObject request = new JSONObject(server.videoRequests.get(0));
    assertEquals(pal.getNonce(), request.getJSONObject("ads").getJSONObject("dfp").getString("pal_nonce"));
  }

  @Test
  public void ccButtonOpensTheTrackDialogWhoseChoiceShowsTheCaptions() throws Exception {
    play(Robolectric.buildActivity(Host.class).setup().get(), "{}", "4");
    runUntil("VIDEO_STARTED");
    layout.findViewById(ResourceIds.closedCaptionButton).performClick();
    run(200);
    JalvilixTrackSelectionView tracks = layout.findViewById(ResourceIds.exo_track_selection_view);
    assertEquals("None", ((TextView) tracks.getChildAt(0)).getText().toString());
    assertEquals("en", ((TextView) tracks.getChildAt(1)).getText().toString());
    tracks.getChildAt(1).performClick();
    layout.findViewById(ResourceIds.btn_confirm).performClick();
    // the English track's cues show in the caption overlay
    TextView caption = (TextView) ((ViewGroup) layout.findViewById(ResourceIds.jalvilixCC)).getChildAt(1);
    boolean shown = false;
    for (int i = 0; i < 500 && !events.contains("VIDEO_ENDED"); i++) {
      run(20);
      shown |= caption.getText().toString().startsWith("Caption ") && caption.isShown();
    }
    assertTrue(shown);
  }

  private void play(Activity activity, String config, String videoId) throws Exception {
    JalvilixConfig.init(activity, "k", "s", new JSONObject(config), "https://api.invalid");
    sdk = SdkInfo.create(activity, (event, data) -> events.add(event.name()), (event, message, data) -> events.add(event.name()));
    layout = new PlayerLayout(activity);
    activity.setContentView(layout);
    sdk.playerApi.initialize(activity, layout);
    PlaybackOptions options = PlaybackOptions.create();
    options.videoInfo.autoPlay = true;
    sdk.playerApi.startSession(videoId, VideoType.VIDEO_TYPE_MCP, options);
  }


  private void runUntil(String event) throws InterruptedException {
    for (int i = 0; i < 500 && !events.contains(event); i++) run(20);
    assertTrue(event + " in " + events, events.contains(event));
  }
}
