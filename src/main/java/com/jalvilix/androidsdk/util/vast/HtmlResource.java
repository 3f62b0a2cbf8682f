package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'HTMLResource' XML element
 *
 */
public class HtmlResource implements Resource
{
    /**
     * Holds no more than a url.
     */
    public String url = null;

    protected HtmlResource()
    {
    }
}
