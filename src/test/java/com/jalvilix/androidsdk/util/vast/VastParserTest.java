package com.jalvilix.androidsdk.util.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
  private static final String VAST = "<?xml version=\"1.0\"?><VAST version=\"3.0\">"
      + "<Ad id=\"pod-2\" sequence=\"2\"><InLine><AdTitle>Second</AdTitle><Creatives/></InLine></Ad>"
      + "<Ad id=\"pod-1\" sequence=\"1\"><InLine><AdSystem>x</AdSystem><AdTitle>First</AdTitle>"
      + "<Impression><![CDATA[ http://t/imp ]]></Impression><Creatives>"
      + "<Creative><Linear><Duration>00:00:15.500</Duration>"
      + "<TrackingEvents><Tracking event=\"start\">http://t/start</Tracking></TrackingEvents>"
      + "<VideoClicks><ClickThrough>http://c/go</ClickThrough></VideoClicks>"
      + "<MediaFiles><MediaFile type=\"video/mp4\" bitrate=\"800\" width=\"640\" height=\"360\">"
      + "http://m/a.mp4</MediaFile></MediaFiles></Linear></Creative>"
      + "<Creative><CompanionAds><Companion id=\"c1\" width=\"300\" height=\"250\">"
      + "<StaticResource creativeType=\"image/png\">http://c/img.png</StaticResource>"
      + "<TrackingEvents><Tracking event=\"creativeView\">http://t/view</Tracking></TrackingEvents>"
      + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

  @Test
  public void parsesAdsInSequenceIntoTheModelAndItsJson() throws Exception {
    VastModel model = VastParser.parse(stream(VAST), 10, true);
    assertEquals("3.0", model.version);
    JSONArray ads = model.toJsonArray();
    assertEquals(2, ads.length());
    JSONObject ad = ads.getJSONObject(0);
    assertEquals("pod-1", ad.getString("ad_id"));
    assertEquals("First", ad.getString("ad_title"));
    assertEquals(15.5, ad.getDouble("duration"), 0.001);
    JSONObject media = ad.getJSONArray("media").getJSONObject(0);
    assertEquals("http://m/a.mp4", media.getString("url"));
    assertEquals(800, media.getLong("bitrate"));
    assertEquals(640, media.getInt("width"));
    assertEquals("[{\"type\":\"IMPRESSION\",\"url\":\"http:\\/\\/t\\/imp\"},"
        + "{\"type\":\"start\",\"url\":\"http:\\/\\/t\\/start\"},"
        + "{\"type\":\"CLICKTHROUGH\",\"url\":\"http:\\/\\/c\\/go\"},"
        + "{\"type\":\"VIEWTRACKING\",\"url\":\"http:\\/\\/t\\/view\"}]",
        ad.getJSONArray("tracking").toString());
    JSONObject companion = ad.getJSONArray("companions").getJSONObject(0);
    assertEquals("http://c/img.png", companion.getString("content"));
    assertEquals(300, companion.getInt("width"));
    assertEquals("pod-2", ads.getJSONObject(1).getString("ad_id"));
    assertNull(VastParser.parse(stream("<html><body/></html>"), 10, true));
  }

  private static ByteArrayInputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
