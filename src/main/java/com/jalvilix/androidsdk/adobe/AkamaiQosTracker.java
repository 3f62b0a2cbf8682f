package com.jalvilix.androidsdk.adobe;

import android.content.Context;

/**
 * Tracker for the "akamaiqos" plugin. No Akamai QoS library is part of the SDK, so it reports
 * nothing and keeps only the base tracker's behaviour.
 */
public class AkamaiQosTracker extends PlayerEventListener {
    public AkamaiQosTracker(Context context) {
    }
}
