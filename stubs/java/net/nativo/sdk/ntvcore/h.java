// Stand-in for the Nativo SDK's section callbacks (shrunk names as the app calls them):
// a = a landing page is to be shown, b = the ad was clicked, c = an ad was placed in a view,
// d = an ad was received, e = no ad, f = the view class for an index.
package net.nativo.sdk.ntvcore;

import android.view.View;

public interface h {
  void a(String sectionUrl, int campaignId);

  void b(String sectionUrl, String adId);

  void c(View view, net.nativo.sdk.ntvadtype.a template, a ad);

  void d(String sectionUrl, a ad, Integer index);

  void e(String sectionUrl, Integer index);

  Class<?> f(int index, a.b type);
}
