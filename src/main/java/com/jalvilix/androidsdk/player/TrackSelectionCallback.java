package com.jalvilix.androidsdk.player;

/**
 * Reports the outcome of the text track selection dialog.
 */
public interface TrackSelectionCallback {
    // Called when a track override was applied
    void onTracksChanged();
    // Called when the selection was confirmed without any override
    void onTracksUnchanged();
    // Called when the user cancels
    void onCancel();
}
