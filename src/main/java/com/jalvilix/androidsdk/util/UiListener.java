/*
 * Single callback that the host implements to receive a UiAction with an optional Bundle of
 * details. The enum lists the user interactions and UI state changes, covering clicks, captions,
 * dialogs, seeking and control-bar visibility.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Listener for notifying the host of various UI changes.
 */
public interface UiListener {
    /**
     * The data bundle carries any action-specific values.
     */
    void onUiEvent(UiAction action, Bundle data);

    enum UiAction {
        VIDEO_VIEW_CLICK,
        VIDEO_VIEW_ENTER_KEY_PRESS,
        PLAY_BUTTON_CLICK,
        CC_BUTTON_CLICK,
        OVERLAY_BUTTON_CLICK,
        WHY_THIS_AD_CLICK,
        CC_ACTIVATED,
        DIALOG_RESPONSE,
        UI_INTERRACT,
        SEEK_REQUEST,
        GO_LIVE_REQUEST,
        FULLSCREEN_BUTTON_CLICK,
        DIALOG_DISMISSED,
        SET_BITRATE_REQUEST,
        SWIPE,
        CC_SETTINGS_OPEN,
        CONTROL_BAR_AUTO_HIDE_CHANGED,
        CC_TRACK_SELECTED,
        CC_TRACK_SELECTED_NONE,
        CC_TRACK_SELECTED_BY_USER
    }
}
