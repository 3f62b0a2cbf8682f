// Stand-in for ExoPlayer's IMA extension, ImaAdsLoader under its shrunk name c, with its Builder
// (c.b); the IMA ad service behind it is not rebuilt. Given an ad tag by the ads media source, it
// GETs the tag on the player's loading thread and reads the VAST response: each <Ad> with an
// <InLine> linear creative (id, AdSystem, AdTitle, Creative id, Duration, the MediaFile with the
// highest bitrate within the maximum, ClickThrough), following <Wrapper> VASTAdTagURIs up to five
// deep. The ads form one preroll pod (ordered by their sequence attribute). As the player plays
// them it reports, on the main looper, LOADED, CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS,
// the quartiles, PAUSED/RESUMED, COMPLETED, then CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED;
// a tap on the ad view group gives CLICKED (and opens the ClickThrough) or TAPPED. A tag that
// cannot be fetched, read or that names no ads gives an AdErrorEvent, and the content plays.
package com.google.android.exoplayer2.ext.ima;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.j2;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.upstream.x;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class c implements AdsLoader {
  private static final int TAG_TIMEOUT_MS = 10000;
  private static final int MAX_WRAPPER_DEPTH = 5;

  private final Context context;
  private final AdEvent.AdEventListener eventListener;
  private final AdErrorEvent.AdErrorListener errorListener;
  private final int maxMediaBitrate;
  private final ImaSdkSettings settings;
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile List<VastAd> ads = Collections.emptyList();
  private volatile com.google.android.exoplayer2.ui.j adViewProvider;
  private ViewGroup clickTarget;
  private j2 player;
  private volatile boolean released;

  protected c(b builder) {
    context = builder.context;
    eventListener = builder.eventListener;
    errorListener = builder.errorListener;
    maxMediaBitrate = builder.maxMediaBitrate;
    settings = builder.settings;
  }

  /** setPlayer */
  @Override
  public void b(j2 value) {
    player = value;
  }

  @Override
  public void setSupportedContentTypes(int... contentTypes) {}

  /** release */
  public void l() {
    released = true;
    ads = Collections.emptyList();
    setClickTarget(null, null);
  }

  @Override
  public long[] loadAds(x adTag, com.google.android.exoplayer2.ui.j viewProvider) {
    adViewProvider = viewProvider;
    List<VastAd> loaded;
    try {
      loaded = read(adTag.uri.toString(), 0, new ArrayList<>());
      if (loaded.isEmpty()) {
        throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No ads in " + adTag.uri);
      }
    } catch (AdError error) {
      main.post(() -> {
        if (!released && errorListener != null) errorListener.onAdError(() -> error);
      });
      return new long[0];
    }
    long[] durations = new long[loaded.size()];
    double total = 0;
    for (VastAd ad : loaded) total += ad.duration;
    for (int i = 0; i < durations.length; i++) {
      VastAd ad = loaded.get(i);
      ad.position = i + 1;
      ad.totalAds = durations.length;
      ad.podDuration = total;
      durations[i] = (long) (ad.duration * 1000);
    }
    ads = loaded;
    main.post(() -> report(AdEventType.LOADED, loaded.get(0)));
    return durations;
  }

  @Override
  public void onAdPlayback(int adIndex, int event) {
    List<VastAd> current = ads;
    if (adIndex >= current.size()) return;
    VastAd ad = current.get(adIndex);
    switch (event) {
      case AD_STARTED:
        if (adIndex == 0) report(AdEventType.CONTENT_PAUSE_REQUESTED, null);
        else report(AdEventType.LOADED, ad);
        report(AdEventType.STARTED, ad);
        com.google.android.exoplayer2.ui.j provider = adViewProvider;
        setClickTarget(provider == null ? null : provider.getAdViewGroup(), ad);
        break;
      case AD_PROGRESS:
        report(AdEventType.AD_PROGRESS, ad);
        break;
      case AD_FIRST_QUARTILE:
        report(AdEventType.FIRST_QUARTILE, ad);
        break;
      case AD_MIDPOINT:
        report(AdEventType.MIDPOINT, ad);
        break;
      case AD_THIRD_QUARTILE:
        report(AdEventType.THIRD_QUARTILE, ad);
        break;
      case AD_PAUSED:
        report(AdEventType.PAUSED, ad);
        break;
      case AD_RESUMED:
        report(AdEventType.RESUMED, ad);
        break;
      case AD_COMPLETED:
        setClickTarget(null, null);
        report(AdEventType.COMPLETED, ad);
        if (adIndex == current.size() - 1) {
          report(AdEventType.CONTENT_RESUME_REQUESTED, null);
          report(AdEventType.ALL_ADS_COMPLETED, null);
        }
        break;
      default:
        break;
    }
  }

  private void report(AdEventType type, Ad ad) {
    if (released) return;
    if (settings != null && settings.isDebugMode()) Log.d("ImaAdsLoader", "Ad event: " + type);
    if (eventListener == null) return;
    eventListener.onAdEvent(new AdEvent() {
      @Override
      public AdEventType getType() {
        return type;
      }

      @Override
      public Ad getAd() {
        return ad;
      }
    });
  }

  private void setClickTarget(ViewGroup target, VastAd ad) {
    if (clickTarget != null) clickTarget.setOnClickListener(null);
    clickTarget = target;
    if (target == null) return;
    target.setOnClickListener(v -> {
      if (ad.clickThrough == null) {
        report(AdEventType.TAPPED, ad);
        return;
      }
      report(AdEventType.CLICKED, ad);
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickThrough))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException e) {
        Log.w("ImaAdsLoader", "No activity for " + ad.clickThrough);
      }
    });
  }

  /** The linear ads of a VAST response, wrappers resolved; wrappers lists the wrappers above it. */
  private List<VastAd> read(String url, int depth, List<String[]> wrappers) throws AdError {
    Element root;
    try {
      byte[] body = fetch(url);
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(body)).getDocumentElement();
    } catch (IOException e) {
      throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, e.toString());
    } catch (Exception e) {
      throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, e.toString());
    }
    if (!"VAST".equals(root.getTagName())) {
      throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, "Not a VAST response: " + url);
    }
    List<VastAd> result = new ArrayList<>();
    for (Element ad : children(root, "Ad")) {
      String id = ad.getAttribute("id");
      String sequence = ad.getAttribute("sequence");
      int order = sequence.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(sequence.trim());
      Element inline = first(ad, "InLine");
      Element wrapper = first(ad, "Wrapper");
      if (inline != null) {
        Element linear = first(inline, "Linear");
        if (linear == null) continue;
        VastAd parsed = new VastAd(id, order, text(inline, "AdTitle"), text(inline, "AdSystem"),
            ((Element) linear.getParentNode()).getAttribute("id"), seconds(text(linear, "Duration")),
            text(linear, "ClickThrough"), wrappers);
        int best = -1;
        for (Element file : descendants(linear, "MediaFile")) {
          String value = file.getAttribute("bitrate");
          int bitrate = value.isEmpty() ? 0 : Integer.parseInt(value.trim());
          if (bitrate <= maxMediaBitrate && bitrate > best) {
            best = bitrate;
            parsed.bitrate = bitrate;
            parsed.contentType = file.getAttribute("type");
          }
        }
        result.add(parsed);
      } else if (wrapper != null && depth < MAX_WRAPPER_DEPTH) {
        Element creative = first(wrapper, "Creative");
        List<String[]> chain = new ArrayList<>(wrappers);
        chain.add(new String[] {text(wrapper, "AdSystem"), id, creative == null ? null : creative.getAttribute("id")});
        String next = text(wrapper, "VASTAdTagURI");
        if (next != null) result.addAll(read(next, depth + 1, chain));
      }
    }
    result.sort((a, b) -> Integer.compare(a.order, b.order));
    return result;
  }

  private static byte[] fetch(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TAG_TIMEOUT_MS);
    connection.setReadTimeout(TAG_TIMEOUT_MS);
    try {
      int code = connection.getResponseCode();
      if (code >= 400) throw new IOException("Response code " + code + " for " + url);
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) result.add((Element) n);
    }
    return result;
  }

  private static List<Element> descendants(Element parent, String tag) {
    List<Element> result = new ArrayList<>();
    NodeList list = parent.getElementsByTagName(tag);
    for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
    return result;
  }

  private static Element first(Element parent, String tag) {
    NodeList list = parent.getElementsByTagName(tag);
    return list.getLength() == 0 ? null : (Element) list.item(0);
  }

  private static String text(Element parent, String tag) {
    Element element = first(parent, tag);
    return element == null ? null : element.getTextContent().trim();
  }

  /** VAST time HH:MM:SS(.mmm) in seconds. */
  private static double seconds(String value) {
    if (value == null) return 0;
    String[] parts = value.split(":");
    double total = 0;
    for (String part : parts) total = total * 60 + Double.parseDouble(part.trim());
    return total;
  }

  /** One linear ad of a VAST response, also its place in the pod. */
  private static final class VastAd implements Ad, AdPodInfo {
    final String id, title, system, creativeId, clickThrough;
    final int order;
    final double duration;
    final List<String[]> wrappers;
    int bitrate;
    String contentType;
    int position, totalAds;
    double podDuration;

    VastAd(String id, int order, String title, String system, String creativeId, double duration,
        String clickThrough, List<String[]> wrappers) {
      this.id = id;
      this.order = order;
      this.title = title;
      this.system = system;
      this.creativeId = creativeId;
      this.duration = duration;
      this.clickThrough = clickThrough;
      this.wrappers = wrappers;
    }

    private String[] wrapperField(int index) {
      String[] values = new String[wrappers.size()];
      for (int i = 0; i < values.length; i++) values[i] = wrappers.get(i)[index];
      return values;
    }

    @Override public String getAdId() { return id; }
    @Override public String getTitle() { return title; }
    @Override public double getDuration() { return duration; }
    @Override public AdPodInfo getAdPodInfo() { return this; }
    @Override public int getVastMediaBitrate() { return bitrate; }
    @Override public String getCreativeId() { return creativeId; }
    @Override public String getAdSystem() { return system; }
    @Override public String[] getAdWrapperSystems() { return wrapperField(0); }
    @Override public String[] getAdWrapperIds() { return wrapperField(1); }
    @Override public String[] getAdWrapperCreativeIds() { return wrapperField(2); }
    @Override public String getContentType() { return contentType; }
    @Override public int getPodIndex() { return 0; }
    @Override public int getTotalAds() { return totalAds; }
    @Override public double getMaxDuration() { return podDuration; }
    @Override public double getTimeOffset() { return 0; }
    @Override public int getAdPosition() { return position; }
    @Override public String toString() { return "Ad[id=" + id + ", title=" + title + ", duration=" + duration + "]"; }
  }

  public static class b {
    final Context context;
    AdEvent.AdEventListener eventListener;
    AdErrorEvent.AdErrorListener errorListener;
    int maxMediaBitrate = Integer.MAX_VALUE;
    ImaSdkSettings settings;

    public b(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** setMediaLoadTimeoutMs: the stand-in loads no ad media, so it has no effect. */
    public b f(int timeoutMs) {
      return this;
    }

    /** setMaxMediaBitrate: the highest media file bitrate (kbps) an ad may use. */
    public b e(int bitrate) {
      maxMediaBitrate = bitrate;
      return this;
    }

    /** setAdEventListener */
    public b c(AdEvent.AdEventListener listener) {
      eventListener = listener;
      return this;
    }

    /** setAdErrorListener */
    public b b(AdErrorEvent.AdErrorListener listener) {
      errorListener = listener;
      return this;
    }

    void settings(ImaSdkSettings value) {
      settings = value;
    }

    /** build */
    public c a() {
      return new c(this);
    }
  }
}
