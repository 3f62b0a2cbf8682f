package com.jalvilix.androidsdk.util.vast;

/**
 * Enumeration of VAST 'Companion' element 'CreativeType' attribute
 *
 */
public enum CreativeType
{
    /**
     * Order of constants fixes ordinal values.
     */
    STATIC,
    HTML,
    IFRAME
}
