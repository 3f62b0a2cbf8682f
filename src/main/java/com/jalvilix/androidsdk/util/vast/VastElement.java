package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST XML element
 *
 */
public class VastElement
{
    /**
     * Base type with no fields.
     */
    protected VastElement()
    {
    }
}
