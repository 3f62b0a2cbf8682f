package com.jalvilix.androidsdk.tracking.cloud;

import android.content.Context;

/**
 * The context CloudAnalyticsClient.create was last given.
 */
public class AnalyticsContext {
    public static Context context;
}
