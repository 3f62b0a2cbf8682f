package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'Extension' XML element
 *
 */
public class VastExtension
{
    /**
     * Holds no data.
     */
    protected VastExtension()
    {
    }
}
