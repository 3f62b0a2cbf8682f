// Stand-in for ExoPlayer 2's HlsMediaSource and its Factory: fetches the playlist; from a
// multivariant playlist it reads the variants (BANDWIDTH, RESOLUTION) and subtitle renditions
// (LANGUAGE), fetches each rendition's WebVTT segments for their cues ("start --> end" and the text
// lines under it; what can't be read adds none) and fetches the first variant; from the
// media playlist it reads the duration (sum of #EXTINF), whether it is live (no #EXT-X-ENDLIST) and
// its timed metadata: each #EXT-X-DATERANGE with an X-ID3-TXXX attribute is an ID3 text frame with
// that value at the playlist time where the tag stands (the sum of the #EXTINF before it).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.source.hls.playlist.g;
import com.google.android.exoplayer2.source.o0;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.util.r0;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends o0 {
  HlsMediaSource(u2 mediaItem, t.a dataSourceFactory) {
    super(mediaItem, dataSourceFactory);
  }

  @Override
  protected void load(Uri uri) throws IOException {
    String playlist = playlist(uri);
    if (playlist.contains("#EXT-X-STREAM-INF")) {
      String info = null, firstVariant = null;
      List<String> subtitles = new ArrayList<>();
      for (String line : playlist.split("\r?\n")) {
        line = line.trim();
        if (line.startsWith("#EXT-X-STREAM-INF:")) {
          info = line;
        } else if (line.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(attribute(line, "TYPE"))) {
          textFormats.add(new o2(attribute(line, "LANGUAGE"), -1));
          subtitles.add(attribute(line, "URI"));
        } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
          String bandwidth = attribute(info, "BANDWIDTH");
          videoFormats.add(new o2(null, bandwidth == null ? -1 : Integer.parseInt(bandwidth)));
          String resolution = attribute(info, "RESOLUTION");
          if (firstVariant == null && resolution != null && resolution.contains("x")) {
            width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
            height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
          }
          if (firstVariant == null) firstVariant = line;
          info = null;
        }
      }
      if (firstVariant == null) throw new IOException("No variant in " + uri);
      for (String subtitle : subtitles) cues.add(subtitle == null ? new ArrayList<>() : cues(r0.e(uri.toString(), subtitle)));
      playlist = playlist(r0.e(uri.toString(), firstVariant));
    }
    double seconds = 0;
    for (String line : playlist.split("\r?\n")) {
      if (line.startsWith("#EXTINF:")) {
        String value = line.substring(8);
        seconds += Double.parseDouble(value.contains(",") ? value.substring(0, value.indexOf(',')) : value);
      } else if (line.startsWith("#EXT-X-DATERANGE:") && attribute(line, "X-ID3-TXXX") != null) {
        long at = (long) (seconds * 1000);
        metadata.add(new Timed(at, at, new com.google.android.exoplayer2.metadata.id3.l(attribute(line, "X-ID3-TXXX"))));
      }
    }
    durationMs = (long) (seconds * 1000);
    live = !playlist.contains("#EXT-X-ENDLIST");
    manifest = new l(new g(uri.toString()));
  }

  private String playlist(Uri uri) throws IOException {
    String text = readText(uri, MAX_MANIFEST_BYTES);
    if (!text.startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist: " + uri);
    return text;
  }

  private List<Timed> cues(Uri subtitles) {
    List<Timed> cues = new ArrayList<>();
    try {
      for (String segment : playlist(subtitles).split("\r?\n")) {
        if (segment.trim().isEmpty() || segment.startsWith("#")) continue;
        String[] lines = readText(r0.e(subtitles.toString(), segment.trim()), MAX_MANIFEST_BYTES).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
          int arrow = lines[i].indexOf("-->");
          if (arrow < 0) continue;
          StringBuilder text = new StringBuilder();
          for (int j = i + 1; j < lines.length && !lines[j].trim().isEmpty(); j++) {
            text.append(text.length() > 0 ? "\n" : "").append(lines[j]);
          }
          cues.add(new Timed(vttMs(lines[i].substring(0, arrow)), vttMs(lines[i].substring(arrow + 3)),
              new com.google.android.exoplayer2.text.c(text.toString())));
        }
      }
    } catch (IOException | RuntimeException e) {
      // the cues read so far stay
    }
    return cues;
  }

  /** A WebVTT time, [hh:]mm:ss.ttt, in ms. */
  private static long vttMs(String time) {
    double seconds = 0;
    for (String part : time.trim().split("\\s")[0].split(":")) seconds = seconds * 60 + Double.parseDouble(part);
    return Math.round(seconds * 1000);
  }

  private static String attribute(String line, String name) {
    Matcher m = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
    if (!m.find()) return null;
    return m.group(2) != null ? m.group(2) : m.group(1);
  }

  public static final class Factory implements o0.a {
    private final t.a dataSourceFactory;

    public Factory(t.a dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    /** setAllowChunklessPreparation: the stand-in prepares from the playlists alone either way. */
    public Factory f(boolean allow) {
      return this;
    }

    @Override
    public o0 a(u2 mediaItem) {
      return new HlsMediaSource(mediaItem, dataSourceFactory);
    }
  }
}
