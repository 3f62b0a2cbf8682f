package com.jalvilix.androidsdk;

/**
 * The SDK's layouts (R.layout).
 */
public final class LayoutIds {
    public static final int player_ui = R.layout.player_ui;
    public static final int video_ui = R.layout.video_ui;
    public static final int control_bar = R.layout.control_bar;
    public static final int seekbar = R.layout.seekbar;
    public static final int custom_stepped_seekbar = R.layout.custom_stepped_seekbar;
    public static final int closed_caption_608 = R.layout.closed_caption_608;
    public static final int cc_settings_menu = R.layout.cc_settings_menu;
    public static final int jalvilix_track_selection_dialog = R.layout.jalvilix_track_selection_dialog;
}
