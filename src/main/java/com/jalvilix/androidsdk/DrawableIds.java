package com.jalvilix.androidsdk;

/**
 * The SDK's player icons (R.drawable).
 */
public final class DrawableIds {
    public static final int play = R.drawable.play;
    public static final int pause = R.drawable.pause;
    public static final int error = R.drawable.error;
    public static final int captions = R.drawable.captions;
    public static final int captions_selected = R.drawable.captions_selected;
    public static final int settings = R.drawable.settings;
    public static final int settings_selected = R.drawable.settings_selected;
    public static final int fullscreen = R.drawable.fullscreen;
    public static final int fullscreen_none = R.drawable.fullscreen_none;
    public static final int ad_marker = R.drawable.ad_marker;
    public static final int circle_blue_light = R.drawable.circle_blue_light;
}
