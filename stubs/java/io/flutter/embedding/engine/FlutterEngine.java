// Stand-in for the Flutter embedding's FlutterEngine: the messenger, the platform views and the
// plugins, with each plugin attached to the engine and to the activity the way the real engine
// attaches them.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewsController platformViewsController = new PlatformViewsController();
  private final Plugins plugins;

  public FlutterEngine(Context context) {
    plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(),
        dartExecutor.getBinaryMessenger(), platformViewsController));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  public void attachToActivity(Activity activity) {
    platformViewsController.attach(activity);
    plugins.attach(activity);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    for (ActivityResultListener listener : plugins.resultListeners) {
      handled |= listener.onActivityResult(requestCode, resultCode, data);
    }
    return handled;
  }

  public void destroy() {
    for (FlutterPlugin plugin : plugins.plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
      plugin.onDetachedFromEngine(plugins.binding);
    }
  }

  private static final class Plugins implements PluginRegistry, ActivityPluginBinding {
    final List<FlutterPlugin> plugins = new ArrayList<>();
    final List<ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();
    final FlutterPlugin.FlutterPluginBinding binding;
    Activity activity;

    Plugins(FlutterPlugin.FlutterPluginBinding binding) {
      this.binding = binding;
    }

    @Override
    public void add(FlutterPlugin plugin) {
      plugins.add(plugin);
      plugin.onAttachedToEngine(binding);
      if (activity != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(this);
      }
    }

    void attach(Activity activity) {
      this.activity = activity;
      for (FlutterPlugin plugin : plugins) {
        if (plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onAttachedToActivity(this);
        }
      }
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
      resultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(ActivityResultListener listener) {
      resultListeners.remove(listener);
    }
  }
}
