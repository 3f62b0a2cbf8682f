/*
 * Holds a parsed VAST document's version and its inline and wrapper ads. It flattens them into one
 * JSON array, wrapper ads first and inline ads after, converting each one with VastAd.toJson.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Representation of VAST as a structure
 *
 */
public class VastModel
{
    public String version = null;
    public List<VastAd> inlineAds = null;
    public List<VastAd> wrapperAds = null;

    /**
     * Only inlineAds is created here; wrapperAds stays null unless assigned, hence the null checks
     * in toJsonArray.
     */
    protected VastModel()
    {
        inlineAds = new LinkedList<>();
    }

    /**
     * Returns VAST JSON representation as object array
     *
     * @return JSONArray
     */
    public JSONArray toJsonArray()
    {
        JSONArray jsonArray = new JSONArray();

        try
        {
            if(wrapperAds != null)
            {
                for (final VastAd ad : wrapperAds)
                {
                    jsonArray.put(ad.toJson());
                }
            }
            if(inlineAds != null)
            {
                for (final VastAd ad : inlineAds)
                {
                    jsonArray.put(ad.toJson());
                }
            }
        }
        catch (JSONException exception)
        {
            Logger.logError("VastModels", "Unable to create JSONArray from VAST: " + exception);
            // One failing ad discards the whole result, so the method returns null instead of a
            // partial array and callers must check for null.
            jsonArray = null;
        }

        return jsonArray;
    }
}
