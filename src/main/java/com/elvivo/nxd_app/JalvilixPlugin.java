package com.elvivo.nxd_app;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * Registers the view factory once an activity is available, because the player views are built on
 * that activity.
 */
public class JalvilixPlugin implements FlutterPlugin, ActivityAware {
    private FlutterPluginBinding pluginBinding;
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        this.pluginBinding = flutterPluginBinding;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {}
    @Override
    public void onAttachedToActivity(ActivityPluginBinding pluginBinding) {
        activity = pluginBinding.getActivity();
        // "nxd/jalvilix_video" is the view type Dart must use. Registration needs the engine
        // binding, so onAttachedToEngine must run before this.
        this.pluginBinding.getPlatformViewRegistry().registerViewFactory("nxd/jalvilix_video", new JalvilixPlayerViewFactory(this.pluginBinding.getBinaryMessenger(), activity));
    }
    @Override
    public void onDetachedFromActivityForConfigChanges() {}
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {}
    @Override
    public void onDetachedFromActivity() {}
}
