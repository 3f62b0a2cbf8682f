// Stand-in for the Nativo SDK's native (in-feed) ad template (shrunk names as the app calls them):
// M binds the template's views in a placed ad's view; the SDK fills them from the ad.
package net.nativo.sdk.ntvadtype.nativead;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Date;

public interface b extends net.nativo.sdk.ntvadtype.a {
  void M(View view);

  int n(Context context);

  View x();

  String d(Date date);

  TextView a();

  TextView f();

  TextView b();

  TextView c();

  void g(boolean show);

  ImageView k();

  ImageView e();

  ImageView l();
}
