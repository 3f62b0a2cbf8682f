package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'IFrameResource' XML element
 *
 */
public class IframeResource implements Resource
{
    /**
     * Holds no more than a url.
     */
    public String url = null;

    protected IframeResource()
    {
    }
}
