package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
  private static final String AD = "{\"vast_meta_url\":\"http://127.0.0.1/vast\"}";

  @Test
  public void streamCueTagsGiveTheirWholeAdJson() {
    assertEquals("http://127.0.0.1/vast", vastMetaUrl("#JALVILIX-STREAM-CUE:" + AD));
    String encoded = Base64.encodeToString(AD.getBytes(), Base64.NO_WRAP);
    assertEquals("http://127.0.0.1/vast", vastMetaUrl("#JALVILIX-STREAM-CUE-SEC:" + encoded));
  }

  private static String vastMetaUrl(String cueLine) {
    String m3u8 = "#EXTM3U\n" + cueLine + "\n#JALVILIX-SEGMENT-INFO:type=ad\n#EXTINF:10.0,\nad0.ts\n#EXT-X-ENDLIST\n";
    return new PlaylistParser().parseM3u8(m3u8).getVastMetaUrl();
  }
}
