// Stand-in for the Nativo SDK's facade (shrunk names as the app calls them), an ad service that is
// not rebuilt. It answers once it is set up (c, then a). Its one rule: a section whose URL is a
// web URL (http or https, with a host) has an ad, made from that URL; any other section (none,
// empty, not a web URL) has none. A prefetch (f) or the first placement in a list slot (e) is
// answered on the main thread through the section callbacks h: d with the ad, or e for none.
// Placing again in a slot that has its ad fills the registered native template (h) from the ad:
// a click on the placed view is h.b, a click on the template's title (the ad's landing link) is
// h.a. The landing page (d) fills the registered landing template (g) from the ad its list holds.
package net.nativo.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.nativo.sdk.ntvcore.h;

public final class a {
  private static Context context;
  private static boolean ready;
  private static net.nativo.sdk.ntvadtype.nativead.b nativeTemplate;
  private static net.nativo.sdk.ntvadtype.landing.a landingTemplate;
  /** Each list's slots that were asked for an ad: the ad, or null for none (or not yet answered). */
  private static final Map<ListView, Map<Integer, net.nativo.sdk.ntvcore.a>> placements = new WeakHashMap<>();

  private a() {}

  /** Context setup. */
  public static void c(Context appContext) {
    context = appContext.getApplicationContext();
  }

  /** Init: the SDK answers from now on, once it has a context. */
  public static void a() {
    ready = context != null;
  }

  /** Registers the native ad template. */
  public static void h(net.nativo.sdk.ntvadtype.nativead.b template) {
    nativeTemplate = template;
  }

  /** Registers the landing-page template. */
  public static void g(net.nativo.sdk.ntvadtype.landing.a template) {
    landingTemplate = template;
  }

  /** Prefetches the section's ad. */
  public static void f(String sectionUrl, h callbacks, Object options) {
    net.nativo.sdk.ntvcore.a ad = adFor(sectionUrl);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (ad != null) {
        callbacks.d(sectionUrl, ad, null);
      } else {
        callbacks.e(sectionUrl, null);
      }
    });
  }

  /** The ad type of a list slot in the section: native where the section has an ad, else none. */
  public static net.nativo.sdk.ntvconstant.a b(String sectionUrl, ListView list, int index) {
    return adFor(sectionUrl) != null ? net.nativo.sdk.ntvconstant.a.AD_TYPE_NATIVE : null;
  }

  /** Places the section's ad for a list slot into the view: asks once, fills once it has an ad. */
  public static void e(View view, ListView list, String sectionUrl, int index, h callbacks, Object options) {
    Map<Integer, net.nativo.sdk.ntvcore.a> slots = placements.computeIfAbsent(list, l -> new HashMap<>());
    if (!slots.containsKey(index)) {
      slots.put(index, null);
      net.nativo.sdk.ntvcore.a ad = adFor(sectionUrl);
      new Handler(Looper.getMainLooper()).post(() -> {
        slots.put(index, ad);
        if (ad != null) {
          callbacks.d(sectionUrl, ad, index);
        } else {
          callbacks.e(sectionUrl, index);
        }
      });
      return;
    }
    net.nativo.sdk.ntvcore.a ad = slots.get(index);
    if (ad == null || nativeTemplate == null) {
      return;
    }
    net.nativo.sdk.ntvadtype.nativead.b template = nativeTemplate;
    template.M(view);
    setText(template.a(), ad.title);
    setText(template.f(), "Sponsored by " + ad.sponsor);
    setText(template.c(), template.d(ad.date));
    template.g(true);
    view.setOnClickListener(v -> callbacks.b(sectionUrl, ad.id));
    if (template.a() != null) {
      template.a().setOnClickListener(v -> callbacks.a(sectionUrl, ad.campaignId));
    }
    callbacks.c(view, template, ad);
  }

  /**
   * Shows the landing page of the ad of that campaign that the list (by its hash code) holds, in
   * the page's view through the registered landing template. False when there is none to show.
   */
  public static boolean d(View page, String sectionUrl, int campaignId, int containerHash) {
    for (Map.Entry<ListView, Map<Integer, net.nativo.sdk.ntvcore.a>> list : placements.entrySet()) {
      if (list.getKey().hashCode() != containerHash) {
        continue;
      }
      for (net.nativo.sdk.ntvcore.a ad : list.getValue().values()) {
        if (ad != null && ad.campaignId == campaignId && landingTemplate != null) {
          net.nativo.sdk.ntvadtype.landing.a template = landingTemplate;
          template.M(page);
          setText(template.a(), ad.title);
          setText(template.z(), ad.sponsor);
          setText(template.c(), template.d(ad.date));
          WebView body = template.p();
          if (body != null) {
            body.loadData("<p>" + TextUtils.htmlEncode(ad.title) + "</p>", "text/html", "UTF-8");
          }
          return true;
        }
      }
    }
    return false;
  }

  /** The section's ad under the one rule above, or null. */
  private static net.nativo.sdk.ntvcore.a adFor(String sectionUrl) {
    Uri uri = sectionUrl == null ? null : Uri.parse(sectionUrl);
    if (!ready || uri == null || TextUtils.isEmpty(uri.getHost())
        || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
      return null;
    }
    String id = "ntv-" + Integer.toHexString(sectionUrl.hashCode());
    return new net.nativo.sdk.ntvcore.a(id, sectionUrl.hashCode() & 0xffff,
        "Sponsored story on " + uri.getHost() + uri.getPath(), uri.getHost(), new Date(),
        uri.buildUpon().appendQueryParameter("ntv_ad", id).build().toString());
  }

  private static void setText(TextView view, String text) {
    if (view != null) {
      view.setText(text);
    }
  }
}
