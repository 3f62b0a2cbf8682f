package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Representation of VAST 'NonLinearAds' VAST element
 *
 */
public class NonLinearAds extends AdElement
{
    public List<NonLinearAd> nonLinears = null;
    public List<TrackingEvent> trackingEvents = null;

    protected NonLinearAds()
    {
        nonLinears = new LinkedList<>();
        trackingEvents = new LinkedList<>();
    }

    /**
     * Constructs tracking and click tracking JSON array of objects
     *
     * @param _jsonArray - JSONArray of tracking data that needs to be appended
     */
    @Override
    public void appendJson(final JSONArray _jsonArray) throws JSONException
    {
        // Shared tracking events come before every non-linear ad's click entries.
        for (final TrackingEvent trackingEvent : trackingEvents)
        {
            // A null event throws here.
            _jsonArray.put(VastHelper.createUrlJson(trackingEvent.event.toString(), trackingEvent.url));
        }

        for (final NonLinearAd nonlinear : nonLinears)
        {
            nonlinear.appendJson(_jsonArray);
        }
    }
}
