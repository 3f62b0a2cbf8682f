/*
 * Supplies Flutter with a player view for each platform view id. Each view gets the messenger and
 * activity captured when the factory was built, plus the creation args decoded by the standard
 * codec.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Builds one JalvilixPlayerView per platform view id. The creation args map from Dart is passed
 * through as the key source.
 */
public class JalvilixPlayerViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Activity activity;
    public JalvilixPlayerViewFactory(BinaryMessenger messenger, Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // Returns a new view on every call and passes the args map to the constructor unchanged.
        final JalvilixPlayerView jalvilixPlayerView = new JalvilixPlayerView(context, messenger, id, activity, args);
        return jalvilixPlayerView;
    }
}
