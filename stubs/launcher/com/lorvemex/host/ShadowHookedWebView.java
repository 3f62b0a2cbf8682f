// Stand-in for the device's part of lorvemex's method hooking: on a device, libnhook patches
// ART's dispatch of WebView.loadDataWithBaseURL. Under Robolectric this shadow of WebView asks
// the native hook table (stubs/native/nhook.c) to run the hook in effect; with no hook, or while
// it is paused, the call goes on to Robolectric's WebView. Register it with
// @Config(shadows = ShadowHookedWebView.class).
package com.lorvemex.host;

import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHookedWebView extends ShadowWebView {
  @RealObject private WebView realWebView;

  @Implementation
  @Override
  protected void loadDataWithBaseURL(
      String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    Object[] args = {baseUrl, data, mimeType, encoding, historyUrl};
    if (!dispatch(realWebView, "loadDataWithBaseURL", args)) {
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
  }

  private static boolean dispatch(WebView receiver, String name, Object[] args) {
    try {
      Class<?>[] types = new Class<?>[args.length];
      Arrays.fill(types, String.class);
      Method method = WebView.class.getDeclaredMethod(name, types);
      return nativeDispatch(method, receiver, args);
    } catch (UnsatisfiedLinkError | NoSuchMethodException e) {
      return false; // libnhook not loaded: nothing is hooked
    }
  }

  private static native boolean nativeDispatch(Method method, Object receiver, Object[] args);
}
