package com.jalvilix.androidsdk.session;

/**
 * Settings shared by every cloud analytics session.
 */
public class AnalyticsConfig {
    private static final AnalyticsConfig instance = new AnalyticsConfig();

    /**
     * In debug mode the tracker config is not fetched and every event is logged.
     */
    public boolean debug = false;
    /**
     * Where events are sent; set from the pingUrl of the tracker config.
     */
    public String networkHost = null;
    /**
     * Seconds between two progress ("playing") events.
     */
    public long refreshInterval = 30;
    public Boolean geoLocationEnabled = false;
    private int samplingRate = 0;

    public static AnalyticsConfig get() {
        return instance;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }
}
