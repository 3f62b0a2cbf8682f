/*
 * Holds one media file's type, bitrate, width, height, API framework and URL, which
 * Linear.appendMediaJson copies into JSON.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'MediaFile' element
 *
 */
public class MediaFile
{
    public String type = null;
    public long bitrate = 0;
    public int width = 0;
    public int height = 0;
    public String apiFramework = null;
    public String url = null;

    protected MediaFile()
    {
    }
}
