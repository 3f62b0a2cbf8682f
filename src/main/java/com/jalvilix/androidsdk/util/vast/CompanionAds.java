package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Representation of VAST 'CompanionAds' element
 *
 */
public class CompanionAds extends AdElement
{
    public List<CompanionAd> companions = null;

    protected CompanionAds()
    {
        // Starts empty so appendJson can iterate without a null check.
        companions = new LinkedList<>();
    }

    /**
     * Constructs Tracking JSON array of objects
     *
     * @param _jsonArray - JSONArray of tracking data that needs to be appended
     */
    @Override
    public void appendJson(final JSONArray _jsonArray) throws JSONException
    {
        for (final CompanionAd companion : companions)
        {
            companion.appendTrackingJson(_jsonArray);
        }
    }
}
