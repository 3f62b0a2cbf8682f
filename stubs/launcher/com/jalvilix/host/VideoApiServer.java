// Stand-in for the jalvilix video API (and the media and ad tags it leads to), one HTTP server on
// 127.0.0.1 at a free port; the system property jalvilix.api.host points the SDK at base(). Its
// rule, from what it receives:
//   GET  /time                  {"server_time": "<now, epoch seconds>"}
//   POST /video/<id>            a signed request (JSON with api, user, content). An id of digits
//                               (and a feature, below) names a video <id> seconds long: it answers
//                               the video JSON (video_id, upload_id, def_title, duration <id>,
//                               derived_metadata {show "Show <id>", genre "News"}, video_type 1, or
//                               2 when the request asks for a live event in user.rstv.event, and
//                               published_urls with one "m3u8-variant" embed_url on this server).
//                               Any other id, or a body that is not JSON, gets {"exception":
//                               {"code": 404, ...}}. A live video <id> names video <id+1> as its
//                               failover_channel. /video/upload-<id> is the same as /video/<id>
//                               (the id a live session restarts with).
//   POST /video/xurl            (a plan request) the video JSON of the request's content: its
//                               xurl as the one published URL in its video_format, video_type 2
//                               when content.video_type is "2", and its upload_id and def_title.
//   GET  /hls/<id>/<vod|live>.m3u8    a multivariant playlist: one 640x360 variant and an English
//                               subtitle rendition; the variant lists <id> one-second segments,
//                               with #EXT-X-ENDLIST for vod (live has none, so it does not end).
//   GET  /hls/<id>/<i>.vtt      the WebVTT of subtitle segment i: one cue "Caption <i+1>" over
//                               its first half second.
//   GET  /vast/<name>?ads=N&duration=S  a VAST document of N (default 1) linear ads of S (default 2)
//                               seconds, titled "<name> ad <n>", in sequence order. Ad <name>-<n>
//                               pings /ping/<name>-<n>/<event> for its Impression and tracking
//                               events (start, the quartiles, complete), clicks through
//                               to /click/<name>-<n> and plays /media/<name>-<n>.mp4?duration=S;
//                               with vpaid=K, ad K is a VPAID creative (/vpaid/<name>-<K>.js).
//                               With format=json: the same ads as the SDK's VAST JSON (ad_id,
//                               ad_title, duration, tracking [{type, url}], media), then the ad
//                               break's own entry, its tracking breakStart and breakEnd pinging
//                               /ping/<name>/<event>.
//   GET  /media/..., /vpaid/... a few bytes of ad media (the player stand-in reads its length
//                               from the duration parameter).
//   GET  /ping/<p>              a beacon: an empty 200, and <p> (with its query) is kept in pings.
//   A request whose ads (dfp or freewheel) name an http(s) server_url gets a stitched stream,
//   /hls/<id>/ssai.m3u8: a 2-second server-side ad, then the video. The ad segments carry the
//   stitcher's cue {"vast_meta_url", "sequence": 1, "ad_count": 1, "duration": 2}, and
//   GET  /vastmeta/<id>         is that ad's JSON: [{ad_id "<id>-ssai-1", ad_title, duration 2,
//                               tracking [{type "videoView", url /ping/videoView?video=<id>}],
//                               verification [{vendor, params, js_resource [{api_framework "omid",
//                               url /omid/verify.js}]}]}].
//   GET  /omid/<name>.js        a script (the OM SDK's service script and the verification script).
//   POST /tve                   {"user": {"tve-authorized": true}} when the request's user names a
//                               TV provider (mvpdId), else false with not_authorized_code 300.
//   POST /event_metadata_by_mcpeventid/<e>, /event_metadata_by_upid/<e>  the program metadata:
//                               {"event": {"id": <e>, "channel_id": content.mcp_channel_id,
//                               "custom_metadata_map": {"tveauthorized": "yes" or "no", as /tve}}}.
// A video id may end in a feature, <seconds><feature>:
//   d        (6d) the video as DASH: one "dash" embed_url,
//            GET /dash/<n>/vod.mpd, an MPD of <n> seconds (one 640x360 representation) whose ID3
//            event stream has an event each second i >= 1: "www.nielsen.com/<n>/<i>".
//   -vast    the video JSON holds a VAST playlist for the loader under plugins, in the key the
//            loader reads (""): clientSide.adTagUrl /vast/<id>?ads=2&duration=1&vpaid=2.
//   -stream  the multivariant playlist carries #JALVILIX-CDN-PROVIDER and #JALVILIX-SESSION-ID; the
//            variant a 2-second ad break after its first 2 seconds: #JALVILIX-STREAM-CUE (ad JSON
//            with ad_count, sequence and vast_meta_url /vast/<id>?format=json&duration=2) and
//            #JALVILIX-SEGMENT-INFO type=ad, the content segments type=master.
//   -id3     the variant carries ID3 text frames as #EXT-X-DATERANGE X-ID3-TXXX: a program beacon
//            (event_id, title "Program <id>") at 1 s, a local ad cue of 1 s (lad) at 2 s and the
//            return to content (ret) at 3 s.
//   -cc      the video JSON names SMPTE-TT captions, GET /ttml/<id>: "Line <i+1>" over each
//            second i.
// takeDown(id) is the host taking video <id>'s stream down: its playlists are not found from then.
// Each request is kept in requests as "<method> <path>", each POST /video body in videoRequests.
// Anything else is 404.
package com.jalvilix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoApiServer implements AutoCloseable {
  private static final String VIDEO_ID = "\\d+(-(vast|stream|id3|cc))?";
  private final HttpServer server;
  private final Set<String> down = ConcurrentHashMap.newKeySet();
  public final List<String> pings = Collections.synchronizedList(new ArrayList<>());
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  public final List<String> videoRequests = Collections.synchronizedList(new ArrayList<>());

  private VideoApiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static VideoApiServer start() throws IOException {
    return new VideoApiServer();
  }

  public String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String reply = null;
    String type = "application/json";
    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    try {
      if (path[0].equals("video") && path.length == 2 && path[1].equals("xurl")) {
        reply = plan(new JSONObject(body).getJSONObject("content")).toString();
      } else if (path[0].equals("tve") || path[0].startsWith("event_metadata_by_") && path.length == 2) {
        JSONObject request = new JSONObject(body);
        boolean tve = !request.getJSONObject("user").optString("mvpdId").isEmpty();
        reply = (path[0].equals("tve") ? tve(tve) : new JSONObject().put("event", new JSONObject().put("id", path[1])
            .put("channel_id", request.getJSONObject("content").optString("mcp_channel_id"))
            .put("custom_metadata_map", new JSONObject().put("tveauthorized", tve ? "yes" : "no")))).toString();
      } else if (path[0].equals("hls") && path.length == 3 && down.contains(path[1])) {
        reply = null;
      } else if (path[0].equals("time")) {
        reply = new JSONObject().put("server_time", String.valueOf(System.currentTimeMillis() / 1000)).toString();
      } else if (path[0].equals("video") && path.length == 2 && exchange.getRequestMethod().equals("POST")) {
        videoRequests.add(body);
        reply = video(path[1], body);
      } else if (path[0].equals("hls") && path.length == 3 && path[1].matches(VIDEO_ID)) {
        reply = path[2].matches("\\d+\\.vtt") ? vtt(Integer.parseInt(path[2].replace(".vtt", ""))) : playlist(path[1], path[2]);
        type = "application/x-mpegURL";
      } else if (path[0].equals("dash") && path.length == 3 && path[1].matches("\\d+") && path[2].equals("vod.mpd")) {
        reply = mpd(Integer.parseInt(path[1]));
        type = "application/dash+xml";
      } else if (path[0].equals("vast") && path.length == 2) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        reply = "json".equals(query.get("format")) ? vastJson(path[1], query) : vast(path[1], query);
        type = "application/xml";
      } else if (path[0].equals("ttml") && path.length == 2 && path[1].matches(VIDEO_ID)) {
        reply = ttml(seconds(path[1]));
        type = "application/ttml+xml";
      } else if (path[0].equals("vastmeta") && path.length == 2) {
        reply = stitchedAd(path[1]);
      } else if (path[0].equals("omid") && path.length == 2 && path[1].endsWith(".js")) {
        reply = "// " + path[1] + "\n";
        type = "application/javascript";
      } else if (path[0].equals("ping")) {
        pings.add(exchange.getRequestURI().toString().substring(6));
        reply = "";
        type = "text/plain";
      } else if (path[0].equals("media") || path[0].equals("vpaid")) {
        reply = "media " + path[path.length - 1];
        type = "video/mp4";
      }
    } catch (JSONException e) {
      reply = null;
    }
    byte[] out = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  private String video(String id, String body) throws JSONException {
    JSONObject request;
    try {
      request = new JSONObject(body);
    } catch (JSONException e) {
      request = null;
    }
    id = id.startsWith("upload-") ? id.substring(7) : id;
    if (request == null || !id.matches(VIDEO_ID) && !id.matches("\\d+d") || seconds(id) < 1) {
      return new JSONObject().put("exception", new JSONObject().put("code", 404)
          .put("desc", "Unknown video " + id).put("user_msg", "This video is not available.")).toString();
    }
    JSONObject rstv = request.optJSONObject("user") == null ? null : request.getJSONObject("user").optJSONObject("rstv");
    boolean live = rstv != null && !rstv.optString("event").isEmpty();
    JSONObject ads = request.optJSONObject("ads");
    boolean stitched = false;
    for (String server : new String[] {"dfp", "freewheel"}) {
      JSONObject settings = ads == null ? null : ads.optJSONObject(server);
      stitched |= settings != null && settings.optString("server_url").startsWith("http");
    }
    JSONObject video = new JSONObject();
    if (id.endsWith("-vast")) {
      video.put("plugins", new JSONObject().put("", new JSONObject().put("clientSide",
          new JSONObject().put("adTagUrl", base() + "/vast/" + id + "?ads=2&duration=1&vpaid=2"))));
    } else if (id.endsWith("-cc")) {
      video.put("captions", new JSONArray().put(new JSONObject().put("format", "SMPTE-TT").put("url", base() + "/ttml/" + id)));
    }
    return video
        .put("video_id", id)
        .put("upload_id", "upload-" + id)
        .put("def_title", "Video " + id)
        .put("duration", seconds(id))
        .put("derived_metadata", new JSONObject().put("show", "Show " + id).put("genre", "News"))
        .put("video_type", live ? 2 : 1)
        .put("failover_channel", live ? String.valueOf(seconds(id) + 1) : null)
        .put("published_urls", new JSONArray().put(id.endsWith("d")
            ? new JSONObject().put("format", "dash").put("embed_url", base() + "/dash/" + seconds(id) + "/vod.mpd")
            : new JSONObject().put("format", "m3u8-variant")
                .put("embed_url", base() + "/hls/" + id + "/" + (live ? "live" : stitched ? "ssai" : "vod") + ".m3u8")))
        .toString();
  }

  private static JSONObject plan(JSONObject content) throws JSONException {
    return new JSONObject()
        .put("upload_id", content.optString("upload_id"))
        .put("def_title", content.optString("def_title"))
        .put("video_type", content.optString("video_type").equals("2") ? 2 : 1)
        .put("published_urls", new JSONArray().put(new JSONObject().put("format", content.getString("video_format"))
            .put("embed_url", content.getString("xurl"))));
  }

  private static JSONObject tve(boolean authorized) throws JSONException {
    JSONObject user = new JSONObject().put("tve-authorized", authorized);
    return new JSONObject().put("user", authorized ? user
        : user.put("not_authorized_code", 300).put("not_authorized_reason", "No TV provider"));
  }

  public void takeDown(String id) {
    down.add(id);
  }

  /** The multivariant playlist, the variant (<kind>-360p) or the subtitles (<kind>-en). */
  private String playlist(String id, String name) {
    String kind = name.startsWith("live") ? "live" : name.startsWith("ssai") ? "ssai" : "vod";
    if (name.equals(kind + ".m3u8")) {
      return "#EXTM3U\n"
          + (id.endsWith("-stream") ? "#JALVILIX-CDN-PROVIDER: local-cdn\n#JALVILIX-SESSION-ID: session-" + id + "\n" : "")
          + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"" + kind + "-en.m3u8\"\n"
          + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,SUBTITLES=\"subs\"\n"
          + kind + "-360p.m3u8\n";
    }
    String segment = name.equals(kind + "-en.m3u8") ? ".vtt" : name.equals(kind + "-360p.m3u8") ? ".ts" : null;
    if (segment == null) return null;
    boolean variant = segment.equals(".ts");
    String[] id3 = {"type=beacon&payload=" + encode("{\"event_id\":\"event-" + id + "\",\"title\":\"Program " + id + "\"}"),
        "type=cue&payload=" + encode("type=lad&dur=1"), "type=cue&payload=" + encode("type=ret")};
    StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
    if (kind.equals("ssai") && variant) {
      String cue = "{\"vast_meta_url\":\"" + base() + "/vastmeta/" + id + "\",\"sequence\":1,\"ad_count\":1,\"duration\":2}";
      media.append("#JALVILIX-SEGMENT-INFO:type=ad\n#JALVILIX-STREAM-CUE:").append(cue).append("\n#EXTINF:1.0,\nad0.ts\n")
          .append("#JALVILIX-SEGMENT-INFO:type=ad\n#EXTINF:1.0,\nad1.ts\n#EXT-X-DISCONTINUITY\n");
    }
    for (int i = 0; i < seconds(id); i++) {
      if (variant && id.endsWith("-stream")) {
        if (i == 2) {
          String cue = "{\"ad_count\":1,\"sequence\":1,\"vast_meta_url\":\"" + base() + "/vast/" + id + "?format=json&duration=2\"}";
          media.append("#EXT-X-DISCONTINUITY\n#JALVILIX-STREAM-CUE:").append(cue).append('\n');
          for (int a = 0; a < 2; a++) media.append("#JALVILIX-SEGMENT-INFO:type=ad\n#EXTINF:1.0,\nad").append(a).append(".ts\n");
          media.append("#EXT-X-DISCONTINUITY\n");
        }
        media.append("#JALVILIX-SEGMENT-INFO:type=master\n");
      } else if (variant && id.endsWith("-id3") && i >= 1 && i <= 3) {
        media.append(String.format("#EXT-X-DATERANGE:ID=\"id3-%d\",START-DATE=\"1970-01-01T00:00:%02dZ\",X-ID3-TXXX=\"%s\"\n", i, i, id3[i - 1]));
      } else if (kind.equals("ssai")) {
        media.append("#JALVILIX-SEGMENT-INFO:type=master\n");
      }
      media.append("#EXTINF:1.0,\n").append(i).append(segment).append('\n');
    }
    return kind.equals("live") ? media.toString() : media.append("#EXT-X-ENDLIST\n").toString();
  }

  /** A DASH VOD of <seconds>, with one ID3 event (a Nielsen payload) a second. */
  private static String mpd(int seconds) {
    StringBuilder mpd = new StringBuilder("<MPD type=\"static\" mediaPresentationDuration=\"PT" + seconds + "S\"><Period>")
        .append("<EventStream schemeIdUri=\"https://aomedia.org/emsg/ID3\" timescale=\"1\">");
    for (int i = 1; i < seconds; i++) {
      mpd.append("<Event presentationTime=\"").append(i).append("\" messageData=\"www.nielsen.com/").append(seconds).append('/').append(i).append("\"/>");
    }
    return mpd.append("</EventStream><AdaptationSet contentType=\"video\"><Representation bandwidth=\"800000\" width=\"640\" height=\"360\"/>")
        .append("</AdaptationSet></Period></MPD>").toString();
  }

  /** The stitcher's JSON of the server-side ad in video <id>'s stream. */
  private String stitchedAd(String id) throws JSONException {
    return new JSONArray().put(new JSONObject().put("ad_id", id + "-ssai-1").put("ad_title", "Stitched ad 1").put("duration", 2)
        .put("tracking", new JSONArray().put(new JSONObject().put("type", "videoView").put("url", base() + "/ping/videoView?video=" + id)))
        .put("verification", new JSONArray().put(new JSONObject().put("vendor", "verifier.test-omid").put("params", "video=" + id)
            .put("js_resource", new JSONArray().put(new JSONObject().put("api_framework", "omid").put("url", base() + "/omid/verify.js"))))))
        .toString();
  }

  private static String vtt(int index) {
    return "WEBVTT\n\n" + clock(index * 1000) + " --> " + clock(index * 1000 + 500) + "\nCaption " + (index + 1) + "\n";
  }

  private static String ttml(int seconds) {
    StringBuilder tt = new StringBuilder("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>");
    for (int i = 0; i < seconds; i++) {
      tt.append("<p begin=\"").append(clock(i * 1000)).append("\" end=\"").append(clock(i * 1000 + 1000))
          .append("\">Line ").append(i + 1).append("</p>");
    }
    return tt.append("</div></body></tt>").toString();
  }

  /** The tracking events of ad <id>, each with the URL it pings; the impression first. */
  private String[][] tracking(String adId) {
    String[] events = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    String[][] tracking = new String[events.length][];
    for (int i = 0; i < events.length; i++) tracking[i] = new String[] {events[i], base() + "/ping/" + adId + "/" + events[i]};
    return tracking;
  }

  private String vast(String name, Map<String, String> query) {
    int ads = Integer.parseInt(query.getOrDefault("ads", "1"));
    int duration = Integer.parseInt(query.getOrDefault("duration", "2"));
    int vpaid = Integer.parseInt(query.getOrDefault("vpaid", "0"));
    StringBuilder vast = new StringBuilder("<VAST version=\"3.0\">");
    for (int n = 1; n <= ads; n++) {
      String adId = name + "-" + n;
      String[][] tracking = tracking(adId);
      vast.append("<Ad id=\"").append(adId).append("\" sequence=\"").append(n).append("\"><InLine>")
          .append("<AdSystem>VideoApiServer</AdSystem><AdTitle>").append(name).append(" ad ").append(n).append("</AdTitle>")
          .append("<Impression>").append(tracking[0][1]).append("</Impression>")
          .append("<Creatives><Creative id=\"").append(name).append("-creative-").append(n).append("\"><Linear>")
          .append(String.format("<Duration>%02d:%02d:%02d</Duration>", duration / 3600, duration / 60 % 60, duration % 60))
          .append("<TrackingEvents>");
      for (int i = 1; i < tracking.length; i++) {
        vast.append("<Tracking event=\"").append(tracking[i][0]).append("\">").append(tracking[i][1]).append("</Tracking>");
      }
      vast.append("</TrackingEvents><VideoClicks><ClickThrough>").append(base()).append("/click/").append(adId)
          .append("</ClickThrough></VideoClicks><MediaFiles>")
          .append(n == vpaid
              ? "<MediaFile delivery=\"progressive\" type=\"application/javascript\" apiFramework=\"VPAID\" width=\"640\" height=\"360\">" + base() + "/vpaid/" + adId + ".js"
              : "<MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">" + base() + "/media/" + adId + ".mp4?duration=" + duration)
          .append("</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>");
    }
    return vast.append("</VAST>").toString();
  }

  private String vastJson(String name, Map<String, String> query) throws JSONException {
    int duration = Integer.parseInt(query.getOrDefault("duration", "2"));
    JSONArray ads = new JSONArray();
    for (int n = 1; n <= Integer.parseInt(query.getOrDefault("ads", "1")); n++) {
      String adId = name + "-" + n;
      JSONArray tracking = new JSONArray();
      for (String[] event : tracking(adId)) {
        tracking.put(new JSONObject().put("type", event[0].equals("impression") ? "IMPRESSION" : event[0]).put("url", event[1]));
      }
      tracking.put(new JSONObject().put("type", "CLICKTHROUGH").put("url", base() + "/click/" + adId));
      ads.put(new JSONObject().put("ad_id", adId).put("ad_title", name + " ad " + n).put("duration", duration)
          .put("tracking", tracking).put("media", new JSONArray().put(new JSONObject().put("type", "video/mp4")
              .put("url", base() + "/media/" + adId + ".mp4?duration=" + duration).put("width", 640).put("height", 360).put("bitrate", 500))));
    }
    JSONArray breakTracking = new JSONArray();
    for (String event : new String[] {"breakStart", "breakEnd"}) {
      breakTracking.put(new JSONObject().put("type", event).put("url", base() + "/ping/" + name + "/" + event));
    }
    return ads.put(new JSONObject().put("tracking", breakTracking)).toString();
  }

  private static int seconds(String id) {
    return Integer.parseInt(id.replaceAll("\\D.*", ""));
  }

  private static String clock(int ms) {
    return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
  }

  private static String encode(String text) {
    return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    return query;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
