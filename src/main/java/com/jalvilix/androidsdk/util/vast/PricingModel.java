package com.jalvilix.androidsdk.util.vast;

import android.annotation.SuppressLint;

/**
 * Enumeration of VAST 'Pricing' XML element 'model' attribute
 *
 */
public enum PricingModel
{
    CPC,
    CPM,
    CPE,
    CPV;

    /**
     * Parse String representation to the PricingModel
     *
     * @param _value    - PricingModel parameter value in String format
     * @param _required - requirement of the item being parsed
     */
    @SuppressLint("DefaultLocale")
    public static PricingModel parsePricingModel(final String _value, final boolean _required)
    {
        if(!_required)
        {
            // Upper-cased so case does not matter; an unknown name throws
            // IllegalArgumentException. Optional null gives null.
            return (_value == null) ? null : valueOf(_value.toUpperCase());
        }

        // A required null throws.
        return valueOf(_value.toUpperCase());
    }
}
