// Stand-in for ExoPlayer 2's MediaSource (o0), MediaSource.Factory (o0.a) and MediaPeriodId (o0.b).
// The stand-in player plays no media; a source only loads what the player reports. Its
// prepareBlocking (run on the player's loading thread) fetches the media item's URI through the
// data source factory (a failure is a load error, then the player's source error), requests a DRM
// license when the item names a license URI without an offline key, and reads from the response
// what a subclass knows how to read (HLS playlists with their timed ID3 frames and subtitle cues,
// DASH MPDs). The duration is the URI's
// "duration" query parameter in seconds when present, else what the manifest states, else
// DEFAULT_DURATION_MS.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.upstream.x;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class o0 {
  public static final long DEFAULT_DURATION_MS = 60_000;
  protected static final int MAX_MANIFEST_BYTES = 1 << 20;

  public interface a {
    o0 a(u2 mediaItem);
  }

  /** MediaPeriodId */
  public static final class b {
    b() {}
  }

  protected final u2 mediaItem;
  protected final t.a dataSourceFactory;
  private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

  // What prepareBlocking found; the player reads it on its looper once preparation is done.
  public long durationMs;
  public boolean live;
  public Object manifest;
  public final List<o2> videoFormats = new ArrayList<>();
  public final List<o2> textFormats = new ArrayList<>();
  public int width;
  public int height;
  public IOException drmError;
  /** ID3 frames at their time in the media, and the subtitle cues of each text format. */
  public final List<Timed> metadata = new ArrayList<>();
  public final List<List<Timed>> cues = new ArrayList<>();

  /** A metadata entry or a subtitle cue (text.c) of the media, over [startMs, endMs). */
  public static final class Timed {
    public final long startMs;
    public final long endMs;
    public final Object item;

    public Timed(long startMs, long endMs, Object item) {
      this.startMs = startMs;
      this.endMs = endMs;
      this.item = item;
    }
  }

  protected o0(u2 mediaItem, t.a dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }

  /** addEventListener */
  public void e(Handler handler, q0 listener) {
    listeners.add(new Object[] {handler, listener});
  }

  protected void dispatch(Consumer<q0> event) {
    for (Object[] entry : listeners) {
      q0 listener = (q0) entry[1];
      ((Handler) entry[0]).post(() -> event.accept(listener));
    }
  }

  protected Uri uri() {
    return mediaItem.c == null ? null : mediaItem.c.a_4;
  }

  public void prepareBlocking() throws IOException {
    Uri uri = uri();
    b period = new b();
    h0 info = new h0(uri);
    durationMs = 0;
    live = false;
    manifest = null;
    videoFormats.clear();
    textFormats.clear();
    metadata.clear();
    cues.clear();
    width = height = 0;
    drmError = null;
    dispatch(l -> l.l(0, period, info, new k0(-1, null)));
    try {
      if (uri == null) throw new IOException("The media item has no URI");
      load(uri);
    } catch (IOException | RuntimeException e) {
      IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
      dispatch(l -> l.k0(0, period, info, new k0(-1, null), error, false));
      throw error;
    }
    requestLicense();
    String duration = uri.isHierarchical() ? uri.getQueryParameter("duration") : null;
    if (duration != null) {
      try {
        durationMs = (long) (Double.parseDouble(duration) * 1000);
      } catch (NumberFormatException ignored) {
        // not a number: the manifest's duration or the default stays
      }
    }
    if (durationMs <= 0) durationMs = DEFAULT_DURATION_MS;
    if (!videoFormats.isEmpty()) dispatch(l -> l.f(0, period, new k0(2, videoFormats.get(0))));
  }

  /** Fetches the media; a progressive source only checks that its first bytes can be read. */
  protected void load(Uri uri) throws IOException {
    readText(uri, 64 * 1024);
  }

  protected String readText(Uri uri, int maxBytes) throws IOException {
    String cacheKey = mediaItem.c != null && uri.equals(mediaItem.c.a_4) ? mediaItem.c.customCacheKey : null;
    try (InputStream in = dataSourceFactory.createDataSource().open(new x(uri, cacheKey))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while (out.size() < maxBytes && (read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** POSTs an empty key request to the license URI with the item's request headers. */
  private void requestLicense() throws IOException {
    u2.f drm = mediaItem.c == null ? null : mediaItem.c.drm;
    if (drm == null || drm.licenseUri == null || drm.keySetId != null) return;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(drm.licenseUri).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      for (Map.Entry<String, String> header : drm.headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      try (OutputStream body = connection.getOutputStream()) {
        body.flush();
      }
      int code = connection.getResponseCode();
      connection.disconnect();
      if (code >= 400) throw new IOException("License request failed: " + code);
    } catch (IOException | RuntimeException e) {
      drmError = e instanceof IOException ? (IOException) e : new IOException(e);
      throw drmError;
    }
  }
}
