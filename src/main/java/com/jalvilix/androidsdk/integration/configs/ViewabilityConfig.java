package com.jalvilix.androidsdk.integration.configs;

import android.view.View;

import java.util.ArrayList;

/**
 * Plain settings holder that is not loaded from config; the constructor sets every default.
 */
public class ViewabilityConfig {

    /**
     * Enable or disable viewability tracking
     */
    public boolean trackingEnabled;

    /**
     * 0 by default, so no visibility threshold is applied.
     */
    public double visibilityThreshold;

    /**
     * Set to True if the ad should display play controls
     */
    public boolean showControls;

    public boolean allowSkip;

    public boolean allowPause;

    public boolean isBlocking;

    public boolean isAudible;

    /**
     * List of friendly UI views
     */
    public ArrayList<View> friendlyViews;

    public boolean forceRefresh;

    public ViewabilityConfig() {
        trackingEnabled = false;
        visibilityThreshold = 0;
        showControls = true;
        allowPause = true;
        allowSkip = true;
        isBlocking = false;
        isAudible = true;
        // Starts empty rather than null, so callers can add views directly.
        friendlyViews = new ArrayList<>();
        forceRefresh = false;
    }
}
