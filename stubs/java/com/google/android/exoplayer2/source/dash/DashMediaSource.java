// Stand-in for ExoPlayer 2's DashMediaSource and its Factory: fetches the MPD and reads its
// type (dynamic = live), mediaPresentationDuration, periods with their event streams, video
// representations (bandwidth, size) and text adaptation sets (language).
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.util.Xml;
import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.source.dash.manifest.c;
import com.google.android.exoplayer2.source.dash.manifest.f;
import com.google.android.exoplayer2.source.dash.manifest.g;
import com.google.android.exoplayer2.source.o0;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.t;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DashMediaSource extends o0 {
  private static final Pattern XS_DURATION =
      Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

  DashMediaSource(u2 mediaItem, t.a dataSourceFactory) {
    super(mediaItem, dataSourceFactory);
  }

  @Override
  protected void load(Uri uri) throws IOException {
    try {
      manifest = parse(readText(uri, MAX_MANIFEST_BYTES));
    } catch (XmlPullParserException | NumberFormatException e) {
      throw new IOException("Malformed MPD at " + uri, e);
    }
  }

  private c parse(String text) throws XmlPullParserException, IOException {
    XmlPullParser p = Xml.newPullParser();
    p.setInput(new StringReader(text));
    List<g> periods = new ArrayList<>();
    List<f> streams = new ArrayList<>();
    List<com.google.android.exoplayer2.metadata.emsg.a> events = new ArrayList<>();
    List<Long> times = new ArrayList<>();
    long periodStart = 0, nextStart = 0, timescale = 1;
    String scheme = null, setType = "", lang = null;
    boolean sawMpd = false;
    for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
      String name = p.getName();
      if (event == XmlPullParser.START_TAG) {
        switch (name) {
          case "MPD":
            sawMpd = true;
            live = "dynamic".equals(p.getAttributeValue(null, "type"));
            durationMs = duration(p.getAttributeValue(null, "mediaPresentationDuration"), 0);
            break;
          case "Period":
            periodStart = duration(p.getAttributeValue(null, "start"), nextStart);
            long length = duration(p.getAttributeValue(null, "duration"), -1);
            nextStart = length < 0 ? periodStart : periodStart + length;
            streams = new ArrayList<>();
            break;
          case "EventStream":
            scheme = p.getAttributeValue(null, "schemeIdUri");
            timescale = number(p.getAttributeValue(null, "timescale"), 1);
            events = new ArrayList<>();
            times = new ArrayList<>();
            break;
          case "Event":
            times.add(number(p.getAttributeValue(null, "presentationTime"), 0) * 1000 / timescale);
            String data = p.getAttributeValue(null, "messageData");
            if (data == null) data = p.nextText().trim();
            events.add(new com.google.android.exoplayer2.metadata.emsg.a(scheme, data.getBytes(StandardCharsets.UTF_8)));
            break;
          case "AdaptationSet":
            setType = type(p);
            lang = p.getAttributeValue(null, "lang");
            if (setType.equals("text")) textFormats.add(new o2(lang, -1));
            break;
          case "Representation":
            String type = setType.isEmpty() ? type(p) : setType;
            if (type.equals("video")) {
              videoFormats.add(new o2(null, (int) number(p.getAttributeValue(null, "bandwidth"), -1)));
              if (width == 0) {
                width = (int) number(p.getAttributeValue(null, "width"), 0);
                height = (int) number(p.getAttributeValue(null, "height"), 0);
              }
            }
            break;
          default:
            break;
        }
      } else if (event == XmlPullParser.END_TAG) {
        if (name.equals("EventStream")) {
          long[] presentation = new long[times.size()];
          for (int i = 0; i < presentation.length; i++) presentation[i] = times.get(i);
          streams.add(new f(events.toArray(new com.google.android.exoplayer2.metadata.emsg.a[0]), scheme, presentation));
        } else if (name.equals("Period")) {
          periods.add(new g(periodStart, streams));
        } else if (name.equals("AdaptationSet")) {
          setType = "";
        }
      }
    }
    if (!sawMpd) throw new IOException("Not an MPD");
    return new c(periods);
  }

  /** "video", "audio", "text" or "" from contentType or mimeType. */
  private static String type(XmlPullParser p) {
    String contentType = p.getAttributeValue(null, "contentType");
    if (contentType != null) return contentType;
    String mime = p.getAttributeValue(null, "mimeType");
    if (mime == null) return "";
    if (mime.startsWith("video/")) return "video";
    if (mime.startsWith("audio/")) return "audio";
    if (mime.startsWith("text/") || mime.contains("ttml")) return "text";
    return "";
  }

  private static long number(String value, long fallback) {
    return value == null ? fallback : Long.parseLong(value.trim());
  }

  /** xs:duration (PnDTnHnMnS) in ms. */
  private static long duration(String value, long fallback) {
    if (value == null) return fallback;
    Matcher m = XS_DURATION.matcher(value.trim());
    if (!m.matches()) return fallback;
    double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
        + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
        + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
        + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
    return (long) (seconds * 1000);
  }

  public static final class Factory implements o0.a {
    private final t.a dataSourceFactory;

    public Factory(t.a dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public o0 a(u2 mediaItem) {
      return new DashMediaSource(mediaItem, dataSourceFactory);
    }
  }
}
