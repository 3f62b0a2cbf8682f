// Stand-in for the jalvilix video API (and the media and ad tags it leads to), one HTTP server on
// 127.0.0.1 at a free port; the system property jalvilix.api.host points the SDK at base(). Its
// rule, from what it receives:
//   GET  /time                  {"server_time": "<now, epoch seconds>"}
//   POST /video/<id>            a signed request (JSON with api, user, content). An id of digits
//                               names a video <id> seconds long: it answers the video JSON (video_id,
//                               upload_id, def_title, duration <id>, derived_metadata {show "Show
//                               <id>", genre "News"}, video_type 1, or 2 when the request asks for a
//                               live event in user.rstv.event, and published_urls with one
//                               "m3u8-variant" embed_url on this server). Any other id, or a body
//                               that is not JSON, gets {"exception": {"code": 404, ...}}. An id of
//                               digits and a "d" (6d) is that video as DASH: one "dash" embed_url,
//   GET  /dash/<n>/vod.mpd      an MPD of <n> seconds (one 640x360 representation) whose ID3 event
//                               stream has an event each second i >= 1: "www.nielsen.com/<n>/<i>".
//   GET  /hls/<id>/<vod|live>.m3u8    a multivariant playlist: one 640x360 variant and an English
//                               subtitle rendition; the variant lists <id> one-second segments,
//                               with #EXT-X-ENDLIST for vod (live has none, so it does not end).
//   GET  /vast/<name>?ads=N&duration=S  a VAST document of N (default 1) linear ads of S (default 2)
//                               seconds, titled "<name> ad <n>", in sequence order, each with a
//                               ClickThrough and one MediaFile /media/<name>-<n>.mp4?duration=S.
//   GET  /media/<file>          a media file (a few bytes; the player stand-in reads its length
//                               from the duration parameter).
//   A request whose ads (dfp or freewheel) name an http(s) server_url gets a stitched stream,
//   /hls/<id>/ssai.m3u8: a 2-second server-side ad, then the video. The ad segments carry the
//   stitcher's cue {"vast_meta_url", "sequence": 1, "ad_count": 1, "duration": 2}, and
//   GET  /vastmeta/<id>         is that ad's JSON: [{ad_id "<id>-ssai-1", ad_title, duration 2,
//                               tracking [{type "videoView", url /ping/videoView?video=<id>}],
//                               verification [{vendor, params, js_resource [{api_framework "omid",
//                               url /omid/verify.js}]}]}].
//   GET  /omid/<name>.js        a script (the OM SDK's service script and the verification script).
//   GET  /ping/<name>           a beacon: 200, its path and query kept in pings().
//   POST /video/upload-<id>     the same as /video/<id> (the id a live session restarts with); a
//                               live video <id> names video <id+1> as its failover_channel.
//   POST /video/xurl            (a plan request) the video JSON of the request's content: its
//                               xurl as the one published URL in its video_format, video_type 2
//                               when content.video_type is "2", and its upload_id and def_title.
//   POST /tve                   {"user": {"tve-authorized": true}} when the request's user names a
//                               TV provider (mvpdId), else false with not_authorized_code 300.
//   POST /event_metadata_by_mcpeventid/<e>, /event_metadata_by_upid/<e>  the program metadata:
//                               {"event": {"id": <e>, "channel_id": content.mcp_channel_id,
//                               "custom_metadata_map": {"tveauthorized": "yes" or "no", as /tve}}}.
// takeDown(id) is the host taking video <id>'s stream down: its playlists are not found from then.
// Each request is kept in requests as "<method> <path>".
// Anything else is 404.
package com.jalvilix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoApiServer implements AutoCloseable {
  private final HttpServer server;
  private final List<String> pings = new CopyOnWriteArrayList<>();
  private final java.util.Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();
  public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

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

  /** The beacons received (GET /ping/...), as path?query, in arrival order. */
  public List<String> pings() {
    return pings;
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
        reply = video(path[1], body);
      } else if (path[0].equals("hls") && path.length == 3 && path[1].matches("\\d+")) {
        reply = playlist(path[1], path[2]);
        type = "application/x-mpegURL";
      } else if (path[0].equals("dash") && path.length == 3 && path[1].matches("\\d+") && path[2].equals("vod.mpd")) {
        reply = mpd(Integer.parseInt(path[1]));
        type = "application/dash+xml";
      } else if (path[0].equals("media") && path.length == 2) {
        reply = "media " + path[1];
        type = "video/mp4";
      } else if (path[0].equals("vastmeta") && path.length == 2) {
        reply = stitchedAd(path[1]);
      } else if (path[0].equals("omid") && path.length == 2 && path[1].endsWith(".js")) {
        reply = "// " + path[1] + "\n";
        type = "application/javascript";
      } else if (path[0].equals("ping") && path.length == 2) {
        pings.add(exchange.getRequestURI().toString());
        reply = "";
        type = "text/plain";
      } else if (path[0].equals("vast") && path.length == 2) {
        reply = vast(path[1], query(exchange.getRequestURI().getRawQuery()));
        type = "application/xml";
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
    if (request == null || !id.matches("\\d+d?") || Integer.parseInt(id.replace("d", "")) < 1) {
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
    return new JSONObject()
        .put("video_id", id)
        .put("upload_id", "upload-" + id)
        .put("def_title", "Video " + id)
        .put("duration", Integer.parseInt(id.replace("d", "")))
        .put("derived_metadata", new JSONObject().put("show", "Show " + id).put("genre", "News"))
        .put("video_type", live ? 2 : 1)
        .put("failover_channel", live ? String.valueOf(Integer.parseInt(id.replace("d", "")) + 1) : null)
        .put("published_urls", new JSONArray().put(id.endsWith("d")
            ? new JSONObject().put("format", "dash").put("embed_url", base() + "/dash/" + id.replace("d", "") + "/vod.mpd")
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
    int seconds = Integer.parseInt(id);
    String kind = name.startsWith("live") ? "live" : name.startsWith("ssai") ? "ssai" : "vod";
    if (name.equals(kind + ".m3u8")) {
      return "#EXTM3U\n"
          + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"" + kind + "-en.m3u8\"\n"
          + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,SUBTITLES=\"subs\"\n"
          + kind + "-360p.m3u8\n";
    }
    String segment = name.equals(kind + "-en.m3u8") ? ".vtt" : name.equals(kind + "-360p.m3u8") ? ".ts" : null;
    if (segment == null) return null;
    StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
    if (kind.equals("ssai") && segment.equals(".ts")) {
      String cue = "{\"vast_meta_url\":\"" + base() + "/vastmeta/" + id + "\",\"sequence\":1,\"ad_count\":1,\"duration\":2}";
      media.append("#JALVILIX-SEGMENT-INFO:type=ad\n#JALVILIX-STREAM-CUE:").append(cue).append("\n#EXTINF:1.0,\nad0.ts\n")
          .append("#JALVILIX-SEGMENT-INFO:type=ad\n#EXTINF:1.0,\nad1.ts\n#EXT-X-DISCONTINUITY\n");
    }
    for (int i = 0; i < seconds; i++) {
      media.append(kind.equals("ssai") ? "#JALVILIX-SEGMENT-INFO:type=master\n" : "").append("#EXTINF:1.0,\n").append(i).append(segment).append('\n');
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

  private String vast(String name, Map<String, String> query) {
    int ads = Integer.parseInt(query.getOrDefault("ads", "1"));
    int duration = Integer.parseInt(query.getOrDefault("duration", "2"));
    StringBuilder vast = new StringBuilder("<VAST version=\"3.0\">");
    for (int n = 1; n <= ads; n++) {
      vast.append("<Ad id=\"").append(name).append('-').append(n).append("\" sequence=\"").append(n).append("\"><InLine>")
          .append("<AdSystem>VideoApiServer</AdSystem><AdTitle>").append(name).append(" ad ").append(n).append("</AdTitle>")
          .append("<Creatives><Creative id=\"").append(name).append("-creative-").append(n).append("\"><Linear>")
          .append(String.format("<Duration>%02d:%02d:%02d</Duration>", duration / 3600, duration / 60 % 60, duration % 60))
          .append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">")
          .append(base()).append("/media/").append(name).append('-').append(n).append(".mp4?duration=").append(duration)
          .append("</MediaFile></MediaFiles><VideoClicks><ClickThrough>").append(base()).append("/click/").append(name)
          .append("</ClickThrough></VideoClicks>")
          .append("</Linear></Creative></Creatives></InLine></Ad>");
    }
    return vast.append("</VAST>").toString();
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
