package com.jalvilix.androidsdk;

/**
 * The SDK's dimensions (R.dimen).
 */
public final class SdkSettings {
    public static final int control_bar_margin_between_views = R.dimen.control_bar_margin_between_views;
    public static final int control_bar_margin_between_corner = R.dimen.control_bar_margin_between_corner;
}
