/*
 * Checked exception for VAST processing failures that keeps its own copy of the message and
 * returns it from both getMessage and toString.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * Exception thrown on VAST Processing
 *
 */
public class VastException extends Exception
{
    private String message = null;

    public VastException(final String _message)
    {
        super(_message);
        this.message = _message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
