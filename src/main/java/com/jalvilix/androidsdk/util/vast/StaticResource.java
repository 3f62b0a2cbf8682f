package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'StaticResource' XML element
 *
 */
public class StaticResource implements Resource
{
    public String url = null;

    /**
     * Holds only a url.
     */
    protected StaticResource()
    {
    }

}
