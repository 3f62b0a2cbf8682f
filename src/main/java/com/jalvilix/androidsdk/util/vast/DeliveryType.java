package com.jalvilix.androidsdk.util.vast;

import android.annotation.SuppressLint;

/**
 * Enumeration of VAST 'MediaFile' element 'deliveryType' attribute
 *
 */
public enum DeliveryType
{
    STREAMING,
    PROGRESSIVE;

    /**
     * Parse String representation to the DeliveryType
     *
     * @param _value    - DeliveryType parameter value in String format
     * @param _required - requirement of the item being parsed
     */
    @SuppressLint("DefaultLocale")
    public static DeliveryType parseDeliveryType(final String _value, final boolean _required)
    {
        if (!_required)
        {
            // Names are upper-cased, so matching ignores case; an unknown name throws
            // IllegalArgumentException. Optional null gives null.
            return (_value == null) ? null : valueOf(_value.toUpperCase());
        }

        // A required null throws.
        return valueOf(_value.toUpperCase());
    }
}
