package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'AdSystem' XML element
 *
 */
public class AdSystem
{
    public String name = null;

    /**
     * Holds only a name.
     */
    protected AdSystem()
    {
    }
}
