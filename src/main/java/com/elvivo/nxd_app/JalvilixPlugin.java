/*
 * Connects the player views to a Flutter engine: it keeps the engine binding on attach, and the
 * first activity attach registers a view factory under the player view type. The registered
 * wrapper forwards to the viewFactory field. Each activity attach, including one after a
 * configuration change, replaces that field with a factory holding the new activity, so views
 * created later use the current activity. The detach callbacks do nothing.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class JalvilixPlugin implements FlutterPlugin, ActivityAware {
    private FlutterPluginBinding pluginBinding;
    private Activity activity;
    private JalvilixPlayerViewFactory viewFactory;
    /**
     * Holds registerViewFactory's result, so a failed registration is tried again on the next
     * activity attach.
     */
    private boolean factoryRegistered;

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
        viewFactory = new JalvilixPlayerViewFactory(this.pluginBinding.getBinaryMessenger(), activity);
        if (!factoryRegistered) {
            factoryRegistered = this.pluginBinding.getPlatformViewRegistry().registerViewFactory("nxd/jalvilix_video", new PlatformViewFactory(viewFactory.getCreateArgsCodec()) {
                @Override
                public PlatformView create(Context context, int viewId, Object args) {
                    return viewFactory.create(context, viewId, args);
                }
            });
        }
    }
    @Override
    public void onDetachedFromActivityForConfigChanges() {}
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
    @Override
    public void onDetachedFromActivity() {}
}
