/*
 * Models one companion ad: its size, one resource, a click-through URL and lists of click and view
 * tracking URLs. appendTrackingJson adds its tracking links to a shared array as {type, url}
 * objects. getResourceUrl and getCreativeType both choose their result by the runtime class of
 * resource, so the URL and the type always agree.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Representation of VAST 'Companion' element
 *
 */
public class CompanionAd
{
    public String id = null;
    public int width = 0;
    public int height = 0;
    /**
     * Only StaticResource, IframeResource and HtmlResource are recognized below; any other
     * Resource, or null, gives a null URL and a null type.
     */
    public Resource resource = null;
    public String clickThroughUrl = null;
    public List<String> clickTrackingUrls = null;
    public List<String> viewTrackingUrls = null;

    /**
     * Both lists start empty, so the append loops run zero times instead of failing.
     */
    protected CompanionAd()
    {
        clickTrackingUrls = new LinkedList<>();
        viewTrackingUrls = new LinkedList<>();
    }

    /**
     * Constructs tracking JSON array of objects
     *
     * @param _jsonArray - JSONArray of tracking data that needs to be appended
     */
    public void appendTrackingJson(final JSONArray _jsonArray) throws JSONException
    {
        // Output order is fixed: all view tracking entries, then all click tracking entries, then
        // at most one click-through entry.
        for (final String url : viewTrackingUrls)
        {
            _jsonArray.put(VastHelper.createUrlJson("VIEWTRACKING", url));
        }

        for (final String url : clickTrackingUrls)
        {
            _jsonArray.put(VastHelper.createUrlJson("CLICKTRACKING", url));
        }

        if (clickThroughUrl != null)
        {
            _jsonArray.put(VastHelper.createUrlJson("CLICKTHROUGH", clickThroughUrl));
        }
    }

    /**
     * Returns Resource URL
     *
     * @return String
     */
    public String getResourceUrl()
    {
        if (resource instanceof StaticResource)
        {
            return ((StaticResource) resource).url;
        }
        else if (resource instanceof IframeResource)
        {
            return ((IframeResource) resource).url;
        }
        else if (resource instanceof HtmlResource)
        {
            return ((HtmlResource) resource).url;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns Creative Type
     *
     * @return CreativeType
     */
    public CreativeType getCreativeType()
    {
        if (resource instanceof StaticResource)
        {
            return CreativeType.STATIC;
        }
        else if (resource instanceof IframeResource)
        {
            return CreativeType.IFRAME;
        }
        else if (resource instanceof HtmlResource)
        {
            return CreativeType.HTML;
        }
        else
        {
            return null;
        }
    }
}
