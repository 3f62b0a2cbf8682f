/*
 * Groups default playback, DRM and player-initialization settings as public mutable fields that
 * callers read and overwrite directly.
 */
package com.jalvilix.androidsdk.integration.configs;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback Config parameters
 *
 */
public class PlaybackConfig {
    public double maxBitrateFactor = 120d;
    public double minBitrateFactor = 4d;
    /**
     * 45000 ms, that is 45 seconds.
     */
    public long requestTimeoutMs = 45000;
    public boolean autoPlay = true;
    public boolean muted = false;
    public boolean adsEnabled = true;
    public boolean fullscreenOnStart = false;
    public boolean showControls = true;
    public boolean closedCaptionsEnabled = true;
    public boolean debugLogging = false;
    // DRM scheme name
    public String drmScheme = "widevine";
    /**
     * Null means no license URL has been set.
     */
    public String drmLicenseUrl = null;
    public Map<String, String> customParams = new HashMap<>();

    // Parameters for player initializations
    public long cacheDurationMs = 3 * 60 * 1000; // 3 minutes in milliseconds
    public long retryCount = 4;
    public int connectTimeoutMs = 10000; // 10 seconds
    public int readTimeoutMs = 15000; // 15 seconds
    public int bufferTimeoutMs = 10000; // 10 seconds
    public int manifestTimeoutMs = 40000; //40 seconds
    /**
     * Left unassigned, so caching is off (false) by default.
     */
    public boolean enableCaching;
}
