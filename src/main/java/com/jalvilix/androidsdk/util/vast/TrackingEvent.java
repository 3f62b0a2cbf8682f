package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'Tracking' element
 *
 */
public class TrackingEvent
{
    /**
     * Used verbatim as the JSON "type".
     */
    public String event = null;
    public String url = null;

    protected TrackingEvent()
    {
    }
}
