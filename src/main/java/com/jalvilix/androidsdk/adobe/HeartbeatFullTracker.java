package com.jalvilix.androidsdk.adobe;

/**
 * Tracker for the "heartbeat" plugin with full tracking. No heartbeat library is part of the SDK
 * (Adobe media tracking runs through AdobeExperienceManager), so it reports nothing.
 */
public class HeartbeatFullTracker extends PlayerEventListener {
}
