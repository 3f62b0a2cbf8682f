package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import com.google.android.exoplayer2.offline.r;
import com.google.android.exoplayer2.offline.s;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.jalvilix.androidsdk.integration.AuthzError;
import com.jalvilix.androidsdk.api.v2.JalvilixPost;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.integration.downloader.DownloadService;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The SDK's jobs that a library caller starts: cast, offline, other load kinds, VR, TVE. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
  private static final String CAST = "urn:x-cast:com.jalvilix.chromecast";

  @Test
  public void castSessionPlaysOnTheDeviceAndDisconnectingResumesLocally() throws Exception {
    try (SdkCaller c = new SdkCaller("{\"plugins\": {\"chromecast\": {\"appId\": \"CC1\"}}}", false)) {
      c.load("30", VideoType.VIDEO_TYPE_MCP);
      c.await("VIDEO_STARTED", 0);
      c.run(2000);
      int from = c.count();
      CastSession session = CastContext.getSharedInstance(c.activity).getSessionManager().connectDevice();
      c.await("CHROMECAST_CONNECTED", from);
      c.run(100);
      assertTrue(session.sentMessages.get(0), session.sentMessages.get(0).startsWith(CAST + " {\"type\":\"verification\""));
      assertFalse("the secret stays on the phone", session.sentMessages.get(0).contains("secret"));

      session.receiveMessage(CAST, "{\"type\": \"device_session_established\"}");
      c.await("CHROMECAST_DEVICE_SESSION_ESTABLISHED", from);
      c.run(500);
      JSONObject payload = session.getRemoteMediaClient().getMediaInfo().getCustomData();
      assertEquals("k", payload.getString("accessKey"));
      assertEquals("upload-30", payload.getString("video"));
      assertTrue(payload.toString(), payload.getInt("startAt") >= 2000);
      session.receiveMessage(CAST, "{\"type\": \"playing_start\"}");
      int started = c.count();
      c.await("VIDEO_STARTED", started);
      long castAt = c.await("VIDEO_PLAYHEAD", started).getLong("position");
      assertTrue(castAt >= payload.getInt("startAt"));
      session.receiveMessage(CAST, "{\"type\": \"video_completed\"}");
      assertTrue(c.await("VIDEO_ENDED", started).getBoolean("isStopped"));

      from = c.count();
      CastContext.getSharedInstance(c.activity).getSessionManager().endCurrentSession(true);
      c.await("CHROMECAST_DISCONNECTED", from);
      c.await("VIDEO_PREPARED", from);
      assertTrue(c.await("VIDEO_PLAYHEAD", c.count()).getLong("ts") > castAt);
    }
  }

  @Test
  public void downloadedAssetPlaysOfflineAndItsRemovalIsReported() throws Exception {
    try (SdkCaller c = new SdkCaller("{}", false)) {
      Bundle item = new Bundle();
      item.putString("title", "Video 3");
      Parcel parcel = Parcel.obtain();
      parcel.writeBundle(item);
      r request = new r("3", Uri.parse(c.server.base() + "/hls/3/vod-360p.m3u8"), "application/x-mpegURL", null, null, parcel.marshall());
      parcel.recycle();
      s.sendAddDownload(c.activity, DownloadService.class, request, false);
      ServiceController<DownloadService> service = runServices(c, null);
      NotificationManager notifications = c.activity.getSystemService(NotificationManager.class);
      for (int i = 0; i < 500 && shadowOf(notifications).getNotification(2) == null; i++) c.run(20);
      assertEquals("Download completed", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
      c.run(200);
      // queued, downloading, completed
      assertEquals(3, Collections.frequency(c.since(0), "OFFLINE_VIDEO_DOWNLOAD_EVENT"));

      c.server.takeDown("3");
      int from = c.count();
      c.load("3", VideoType.VIDEO_TYPE_MCP_OFFLINE);
      assertEquals(3000L, c.await("VIDEO_PREPARED", from).getLong("duration"));
      c.await("VIDEO_ENDED", from);

      s.sendRemoveDownload(c.activity, DownloadService.class, "3", false);
      runServices(c, service);
      JSONObject status = new JSONObject(c.await("OFFLINE_VIDEO_DOWNLOAD_REMOVED", from).getString("offlineVideo"));
      assertEquals("3", status.getString("assetId"));
      assertEquals(3, status.getInt("state"));
      assertTrue(status.getLong("bytes") > 0 && status.getLong("bytes") == status.getLong("total"));
    }
  }

  /** The system's part: the download service runs each intent started for it. */
  private static ServiceController<DownloadService> runServices(SdkCaller c, ServiceController<DownloadService> service) {
    for (Intent intent; (intent = shadowOf(c.activity.getApplication()).getNextStartedService()) != null; ) {
      service = service == null ? Robolectric.buildService(DownloadService.class, intent).create() : service;
      service.withIntent(intent).startCommand(0, 1);
    }
    return service;
  }

  @Test
  public void videoJsonPlaysAndDirectUrlLoads() throws Exception {
    try (SdkCaller c = new SdkCaller("{}", false)) {
      String url = c.server.base() + "/hls/2/vod.m3u8";
      c.load("{\"url\": \"" + url + "\", \"video_format\": \"m3u8-variant\", \"isVod\": true, \"upload_id\": \"u2\"}",
          VideoType.VIDEO_TYPE_MCP_DIRECT);
      JSONObject plan = new JSONObject(c.await("VIDEO_LOAD_SUCCESS", 0).getString("videoJson"));
      assertEquals("u2", plan.getString("upload_id"));
      c.await("VIDEO_ENDED", 0);
      assertTrue(c.server.requests.contains("POST /video/xurl"));
      // the item keeps where it played to, for a replay to resume there
      assertTrue(c.sdk.playerApi.getPlayer().getStartItem().getExtras().getLong("seekTo") > 0);

      // A direct URL load gets as far as its load event (then its hidden keys stop it, see README).
      int from = c.count();
      c.load("{\"url\": \"" + url + "\", \"video_format\": \"m3u8-variant\", \"isVod\": true}", VideoType.VIDEO_TYPE_URL);
      assertEquals(url, c.await("VIDEO_LOAD_SUCCESS", from).getString("playURL"));
    }
  }

  @Test
  public void vrViewPlaysTheVideo() throws Exception {
    try (SdkCaller c = new SdkCaller("{}", true)) {
      c.load("{\"url\": \"" + c.server.base() + "/hls/2/vod.m3u8?duration=8\", \"video_format\": \"m3u8-variant\", \"isVod\": true}",
          VideoType.VIDEO_TYPE_MCP_DIRECT);
      c.await("VIDEO_PLAYLIST_COMPLETED", 0);
      List<String> events = c.since(0);
      int prepared = events.indexOf("VIDEO_PREPARED");
      int started = events.indexOf("VIDEO_STARTED");
      assertTrue(events.toString(), prepared > 0 && started > prepared && events.indexOf("VIDEO_PLAYHEAD") > started
          && events.indexOf("VIDEO_ENDED") > events.indexOf("VIDEO_PLAYHEAD"));
      assertEquals(8000.0, c.await("VIDEO_STARTED", 0).getDouble("duration"), 0);
      assertFalse("the VR view, not ExoPlayer, had it", c.server.requests.contains("GET /hls/2/vod.m3u8"));
    }
  }

  @Test
  public void vrViewStartsWhereAskedAndAPauseIsNoStall() throws Exception {
    try (SdkCaller c = new SdkCaller("{}", true)) {
      PlaybackOptions options = PlaybackOptions.create();
      options.videoInfo.startFromInSec = 2;
      c.sdk.playerApi.startSession("{\"url\": \"" + c.server.base() + "/hls/2/vod.m3u8?duration=8\", \"video_format\": \"m3u8-variant\", \"isVod\": true}",
          VideoType.VIDEO_TYPE_MCP_DIRECT, options);
      c.await("VIDEO_STARTED", 0);
      assertTrue(c.await("VIDEO_PLAYHEAD", 0).getLong("position") >= 2000);

      JalvilixConfig.getInstance().adSettings.stallTimeoutMs = 400;
      int from = c.count();
      c.sdk.playerApi.pause();
      c.await("VIDEO_PAUSED", from);
      c.run(6000);
      // a stall error would have the player reload the video
      assertFalse(c.since(from).toString(), c.since(from).contains("VIDEO_PREPARED"));
    }
  }

  @Test
  public void tveAuthorizationAndProgramMetadataAnswerFromTheApi() throws Exception {
    try (SdkCaller c = new SdkCaller("{\"restrictions\": {\"authorizations\": {\"tve\": \"yes\"}}}", false)) {
      c.load("4", VideoType.VIDEO_TYPE_MCP);
      assertEquals(300, c.await("VIDEO_LOAD_FAILURE", 0).getInt("errorCode"));
      assertEquals(AuthzError.AUTHZ_TVE_HOME_ZIP.ordinal(), c.await("AUTHZ_ERROR", 0).getInt("authZErrorID"));
      assertEquals(Arrays.asList("GET /time", "POST /tve"), c.server.requests);

      JalvilixConfig.getInstance().deviceConfig.put(JalvilixConfig.IdentityParam.mvpdId, "provider-1");
      int from = c.count();
      c.load("4", VideoType.VIDEO_TYPE_MCP);
      c.await("VIDEO_STARTED", from);
      // the stream's metadata names a new program
      Bundle program = new Bundle();
      program.putString("id", "ev1");
      program.putString("type", "mcpid");
      SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_EVENT, program);
      c.await("NEW_PROGRAM_WILL_START", from);
      JSONObject event = new JSONObject(c.await("NEW_PROGRAM_METADATA", from).getString("metaDataString")).getJSONObject("event");
      assertEquals("ev1 upload-4", event.getString("id") + " " + event.getString("channel_id"));
      c.run(500);
      List<String> requests = c.server.requests;
      assertEquals("POST /tve", requests.get(requests.size() - 1));
      assertTrue(requests.contains("POST /event_metadata_by_mcpeventid/ev1"));

      // the next video request names the video, not also the channel of the program metadata
      from = c.count();
      c.load("4", VideoType.VIDEO_TYPE_MCP);
      c.await("VIDEO_LOAD_SUCCESS", from);
      List<String> bodies = c.server.videoRequests;
      JSONObject content = new JSONObject(bodies.get(bodies.size() - 1)).getJSONObject("content");
      assertEquals("4", content.getString("mcp_video_id"));
      assertFalse(content.toString(), content.has("mcp_channel_id"));
      assertTrue(new JSONObject(new JalvilixPost(c.activity).copy().toString()).has("user"));
    }
  }
}
