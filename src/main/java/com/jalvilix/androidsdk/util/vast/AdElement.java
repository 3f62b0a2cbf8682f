package com.jalvilix.androidsdk.util.vast;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base representation of the elements inside a VAST 'Ad'
 *
 */
public abstract class AdElement
{
    public String adId = null;
    public String tagName;
    /**
     * Per-element sequence, apart from the Ad's own sequence.
     */
    public int sequenceNumber;
    public String label = null;

    /**
     * Appends tracking JSON objects
     *
     * @param _jsonArray - JSONArray that needs to be appended
     */
    public abstract void appendJson(final JSONArray _jsonArray) throws JSONException;
}
