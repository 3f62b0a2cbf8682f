package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.player.playlist.PlaylistMetadataExtractor;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the stream playlist jobs rest on: the variant chosen, the timeline, the metadata. */
@RunWith(RobolectricTestRunner.class)
public class StreamPlaylistRulesTest {
  @Test
  public void masterPlaylistPicksTheVariantNearest1240kbps() {
    MasterPlaylist master = new MasterPlaylist();
    master.parseMaster("http://127.0.0.1/hls/master.m3u8", "#EXTM3U\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=3000000\nhigh.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1100000\nmid.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=400000\nhttp://cdn.test/low.m3u8\n");
    assertEquals("http://127.0.0.1/hls/mid.m3u8", master.getBestVariantUrl());
  }

  @Test
  public void seekPastAnUnplayedAdBreakPlaysTheBreakFirst() {
    JalvilixConfig.init(RuntimeEnvironment.getApplication(), "k", "s", null, null);
    // 5 s of content, a 5-s ad break, 10 s of content
    String cue = "#JALVILIX-STREAM-CUE:{\"ad_count\":1,\"sequence\":1}\n";
    PlaylistParser.Playlist playlist = new PlaylistParser().parseM3u8("#EXTM3U\n" + segment("master")
        + "#EXT-X-DISCONTINUITY\n" + cue + segment("ad") + "#EXT-X-DISCONTINUITY\n" + segment("master") + segment("master")
        + "#EXT-X-ENDLIST\n");
    assertEquals(15.0, playlist.getTotalContentDuration(), 0.001);
    List<String> calls = new ArrayList<>();
    StreamTracker tracker = new StreamTracker(playlist, (StreamListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {StreamListener.class}, (proxy, method, args) -> {
          String name = method.getName();
          if (name.equals("onSeekTo") || name.equals("onContentBlock") || name.equals("onVastAdStarted")) {
            calls.add(name + " " + args[name.equals("onVastAdStarted") ? 3 : 0]);
          } else if (name.equals("onAdPositions")) {
            calls.add(name + " " + Arrays.toString((double[]) args[0]));
          }
          return null;
        }));
    tracker.onPlayheadUpdate(1);
    // content at 12 s lies past the break: the seek goes to the break, and on to 17 s of the
    // stream (12 s of content) once the break has played
    tracker.seekTo(12);
    tracker.onPlayheadUpdate(5);
    tracker.onPlayheadUpdate(10);
    // back to 2 s of content: the break is played, so no ad comes first
    tracker.seekTo(2);
    assertEquals(Arrays.asList("onAdPositions [5.0]", "onContentBlock 0", "onSeekTo 5.0", "onVastAdStarted 5.0",
        "onAdPositions []", "onSeekTo 17.0", "onContentBlock 1", "onSeekTo 2.0"), calls);
  }

  @Test
  public void theLastSegmentsCountWithOrWithoutAnEndTag() {
    JalvilixConfig.init(RuntimeEnvironment.getApplication(), "k", "s", null, null);
    String ended = "#EXTM3U\n" + segment("ad") + "#EXT-X-DISCONTINUITY\n" + segment("master")
        + "#EXT-X-DISCONTINUITY\n#EXT-X-ENDLIST\n";
    assertEquals(5.0, new PlaylistParser().parseM3u8(ended).getTotalContentDuration(), 0.001);
    String live = "#EXTM3U\n" + segment("master") + "#EXT-X-DISCONTINUITY\n" + segment("master") + segment("master");
    assertEquals(15.0, new PlaylistParser().parseM3u8(live).getTotalContentDuration(), 0.001);
  }

  @Test
  public void playlistMetadataIsTheLastValueOfEachJalvilixTag() throws Exception {
    File playlist = File.createTempFile("playlist", ".m3u8");
    Files.write(playlist.toPath(), ("#EXTM3U\n#JALVILIX-CDN-PROVIDER: first-cdn\n#JALVILIX-SESSION-ID: s-1\n"
        + "#JALVILIX-OTHER: x\n#JALVILIX-CDN-PROVIDER: second-cdn\n#EXTINF:1.0,\n0.ts\n").getBytes(StandardCharsets.UTF_8));
    JSONObject metadata = new PlaylistMetadataExtractor(RuntimeEnvironment.getApplication()).parseFile(playlist).toJson();
    assertEquals("{\"jalvilixCDNProvider\":\"second-cdn\",\"jalvilixSessionID\":\"s-1\"}", metadata.toString());
  }

  private static String segment(String type) {
    return "#JALVILIX-SEGMENT-INFO:type=" + type + "\n#EXTINF:5.0,\n" + type + ".ts\n";
  }
}
