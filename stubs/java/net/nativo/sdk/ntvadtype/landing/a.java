// Stand-in for the Nativo SDK's landing-page template (shrunk names as the app calls them): M binds
// the template's views in the landing page; the SDK fills them from the ad.
package net.nativo.sdk.ntvadtype.landing;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Date;

public interface a extends net.nativo.sdk.ntvadtype.a {
  boolean G();

  void i(String s);

  void M(View view);

  int n(Context context);

  View x();

  WebView p();

  TextView a();

  TextView b();

  TextView c();

  String d(Date date);

  ImageView e();

  void j();

  ImageView l();

  void w(String selector, String css);

  TextView z();
}
