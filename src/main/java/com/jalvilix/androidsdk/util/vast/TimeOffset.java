package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of the XML attribute for the 'skipoffset' element
 *
 */
public class TimeOffset
{
    protected TimeOffset()
    {
    }

    /**
     * Checks percentage or time value
     *
     * @param _value    - offset value in String format
     * @param _required - requirement of the item being parsed
     */
    private static TimeOffset validateOffset(final String _value, final boolean _required)
    {
        // A trailing "%" selects percent parsing; anything else is read as clock time.
        if (_value.endsWith("%"))
        {
            // The result only tells whether the value parsed; the value itself is not kept.
            return Double.isNaN(VastHelper.parsePercent(_value, _required)) ? null : new TimeOffset();
        }

        // A negative time, or the Long.MIN_VALUE default when optional input fails, gives null.
        return (VastHelper.parseTimeMillis(_value, _required) >= 0) ? new TimeOffset() : null;
    }

    /**
     * Parse offset value in String format
     *
     * @param _value    - offset value in String format
     * @param _required - requirement of the item being parsed
     */
    public static TimeOffset parseOffset(final String _value, final boolean _required)
    {
        if (!_required)
        {
            // An optional missing value gives null; a required null throws inside validateOffset.
            return (_value == null) ? null : validateOffset(_value, _required);
        }

        return validateOffset(_value, _required);
    }
}
