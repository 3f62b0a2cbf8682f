package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Representation of VAST 'NonLinearAd' element
 *
 */
public class NonLinearAd
{
    public String id = null;
    public long offsetMillis = 0;
    public String clickThroughUrl = null;
    public List<String> clickTrackingUrls = null;

    protected NonLinearAd()
    {
        // Starts empty so appendJson can iterate without a null check.
        clickTrackingUrls = new LinkedList<>();
    }

    /**
     * Constructs click tracking JSON array of objects
     *
     * @param _jsonArray - JSONArray of click tracking data that needs to be appended
     */
    public void appendJson(final JSONArray _jsonArray) throws JSONException
    {
        // Click trackers go first, then at most one click-through.
        for (final String url : clickTrackingUrls)
        {
            _jsonArray.put(VastHelper.createUrlJson("CLICKTRACKING", url));
        }

        if (clickThroughUrl != null)
        {
            _jsonArray.put(VastHelper.createUrlJson("CLICKTHROUGH", clickThroughUrl));
        }
    }
}
