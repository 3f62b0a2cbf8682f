/*
 * Models one VAST ad and turns it into a single JSON object. toJson gathers the ad's own fields
 * and delegates to private builders that walk the elements list. The first Linear supplies
 * duration and ad parameters, every element adds tracking entries, CompanionAds add companion
 * objects, and every Linear adds media entries. Ads sort by sequence through compareTo.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of VAST 'Ad' element
 *
 */
public class VastAd implements Comparable<VastAd>
{
    public String id = null;
    /**
     * Used only for ordering in compareTo and never written to the JSON.
     */
    public int sequence = 0;
    public String adTitle = null;
    public String adDescription = null;
    public List<String> errorUrls = null;
    public List<String> impressionUrls = null;
    /**
     * Holds mixed element kinds. The builders below pick subtypes with instanceof, so list order
     * matters when more than one Linear is present.
     */
    public List<AdElement> elements = null;
    public List<VastExtension> extensions = null;

    protected VastAd()
    {
        errorUrls = new LinkedList<>();
        impressionUrls = new LinkedList<>();
        elements = new LinkedList<>();
        extensions = new LinkedList<>();
    }

    /**
     * Retrieves Linear Ad duration in seconds
     *
     * @return double
     */
    private double linearDurationSeconds()
    {
        Linear linearElement = null;
        for (final AdElement element : elements)
        {
            if (element instanceof Linear)
            {
                linearElement = (Linear) element;
                break;
            }
        }
        // Only the first Linear counts. With no Linear the duration is 0.0; with 30000 ms it is
        // 30.0.
        return (linearElement == null) ? 0.0 : (linearElement.durationMillis / 1000.0);
    }

    /**
     * Constructs Impression and element tracking JSON array of objects
     *
     * @return JSONArray
     */
    private JSONArray buildImpressionsJson() throws JSONException
    {
        final JSONArray jsonArray = new JSONArray();

        // Impressions go first, so the tracking array starts with every IMPRESSION object and then
        // holds each element's entries in list order.
        for(final String url: impressionUrls)
        {
            jsonArray.put(VastHelper.createUrlJson("IMPRESSION", url));
        }

        for(final AdElement element: elements)
        {
            element.appendJson(jsonArray);
        }

        return jsonArray;
    }

    /**
     * Constructs Companion ads JSON array of objects
     *
     * @return JSONArray
     */
    private JSONArray buildCompanionsJson() throws JSONException
    {
        final JSONArray jsonArray = new JSONArray();
        for(final AdElement element: elements)
        {
            // Only CompanionAds elements are read here. A companion whose resource is not one of
            // the three known kinds has null content and type, and org.json then leaves those keys
            // out.
            if(element instanceof CompanionAds)
            {
                for(final CompanionAd companion: ((CompanionAds) element).companions)
                {
                    final JSONObject jsonObject = new JSONObject();

                    jsonObject.put("id", companion.id);
                    jsonObject.put("width", companion.width);
                    jsonObject.put("height", companion.height);
                    jsonObject.put("clickthrough", companion.clickThroughUrl);
                    jsonObject.put("content", companion.getResourceUrl());
                    jsonObject.put("type", companion.getCreativeType());

                    jsonArray.put(jsonObject);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Constructs media files JSON array of objects
     *
     * @return JSONArray
     */
    private JSONArray buildMediaJson() throws JSONException
    {
        final JSONArray jsonArray = new JSONArray();
        for(final AdElement element: elements)
        {
            if (element instanceof Linear)
            {
                ((Linear)element).appendMediaJson(jsonArray);
            }
        }
        return jsonArray;
    }

    /**
     * Returns Ad parameters string define in Linear element
     *
     * @return String
     */
    private String getAdParameters()
    {
        for(final AdElement element: elements)
        {
            if (element instanceof Linear)
            {
                // Returns the first Linear's adParameters even when that value is null; the empty
                // string is used only when no Linear exists.
                return (((Linear)element).adParameters);
            }
        }
        return ("");
    }

    /**
     * Performs natural comparison of two Ads based on their sequence number
     *
     * @param _vastAd - VastAd object
     * @return Int
     */
    @Override
    public int compareTo(final VastAd _vastAd)
    {
        // Negative when this ad's sequence is lower, so sequence 1 sorts before sequence 3 (1 - 3
        // = -2).
        return (sequence - _vastAd.sequence);
    }

    /**
     * Constructs an VAST JSON representation of itself
     *
     * @return JSONObject
     */
    public JSONObject toJson() throws JSONException
    {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("duration", linearDurationSeconds());
        // Any JSONException from these builders propagates to the caller; VastModel turns it into
        // a null result.
        jsonObject.put("tracking", buildImpressionsJson());
        jsonObject.put("companions", buildCompanionsJson());
        jsonObject.put("ad_id", id);
        jsonObject.put("ad_title", adTitle);
        jsonObject.put("ad_description", adDescription);
        jsonObject.put("ad_parameters", getAdParameters());
        jsonObject.put("media", buildMediaJson());

        return jsonObject;
    }
}
