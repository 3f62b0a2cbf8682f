// Stand-in for the Flutter embedding's PlatformViewsController: keeps the registered factories and
// the views Dart created, and puts each view into the Flutter activity's content.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private Activity activity;

  @Override
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  public void attach(Activity activity) {
    this.activity = activity;
  }

  /** What the Dart side's "create" does: builds the view and shows it. */
  public PlatformView createView(String viewType, int viewId, Object args) {
    PlatformViewFactory factory = factories.get(viewType);
    if (factory == null) {
      throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
    }
    PlatformView view = factory.create(activity, viewId, args);
    views.put(viewId, view);
    ViewGroup content = activity.findViewById(android.R.id.content);
    content.addView(view.getView());
    return view;
  }

  public PlatformView getView(int viewId) {
    return views.get(viewId);
  }

  public void disposeView(int viewId) {
    PlatformView view = views.remove(viewId);
    if (view != null) {
      ViewGroup content = activity.findViewById(android.R.id.content);
      content.removeView(view.getView());
      view.dispose();
    }
  }
}
