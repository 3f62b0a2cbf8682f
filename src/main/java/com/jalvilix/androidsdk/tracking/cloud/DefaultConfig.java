package com.jalvilix.androidsdk.tracking.cloud;

/**
 * Defaults of a cloud analytics session.
 */
public class DefaultConfig {
    /**
     * The app's bundle identifier (its package name), which a session reports when it is given
     * none.
     */
    public static String getEndpoint() {
        return AnalyticsContext.context == null ? "" : AnalyticsContext.context.getPackageName();
    }
}
