/*
 * Models a linear ad: its duration, media files, tracking events, click links and ad parameters.
 * appendJson writes tracking and click entries into a shared array as {type, url} objects, and
 * appendMediaJson writes one object per media file into a separate array. VastAd calls appendJson
 * while building its tracking list and appendMediaJson while building its media list.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of VAST 'Linear' element
 *
 */
public class Linear extends AdElement
{
    public String adParameters = null;
    /**
     * VastAd divides this by 1000, so 90500 becomes 90.5 seconds in the JSON.
     */
    public long durationMillis = 0;
    public List<MediaFile> mediaFiles = null;
    public List<TrackingEvent> trackingEvents = null;
    public String clickThroughUrl = null;
    public List<String> clickTrackingUrls = null;
    public List<String> impressionTrackingUrls = null;
    public List<AdSource> icons = null;
    public List<Object> objects;

    protected Linear()
    {
        mediaFiles = new LinkedList<>();
        trackingEvents = new LinkedList<>();
        clickTrackingUrls = new LinkedList<>();
        impressionTrackingUrls = new LinkedList<>();
        icons = new LinkedList<>();
        new LinkedList<>();
    }

    /**
     * Constructs tracking JSON array of objects
     *
     * @param _jsonArray - JSONArray of tracking data that needs to be appended
     */
    @Override
    public void appendJson(final JSONArray _jsonArray) throws JSONException
    {
        // Each event string becomes the entry's type, so a start event with URL u yields {type:
        // start, url: u}; a null event would throw NullPointerException at toString.
        for (final TrackingEvent trackingEvent : trackingEvents)
        {
            _jsonArray.put(VastHelper.createUrlJson(trackingEvent.event.toString(), trackingEvent.url));
        }

        for (final String url : clickTrackingUrls)
        {
            _jsonArray.put(VastHelper.createUrlJson("CLICKTRACKING", url));
        }


        if (clickThroughUrl != null)
        {
            _jsonArray.put(VastHelper.createUrlJson("CLICKTHROUGH", clickThroughUrl));
        }
    }

    /**
     * Constructs Tracking media files JSON array of objects
     *
     * @param _jsonArray - JSONArray of media file data that needs to be appended
     */
    public void appendMediaJson(final JSONArray _jsonArray) throws JSONException
    {
        for (final MediaFile mediaFile : mediaFiles)
        {
            // org.json's put removes a key when the value is null, so a media file with no type,
            // url or apiFramework produces an object without that key, while bitrate, width and
            // height are always present.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", mediaFile.type);
            jsonObject.put("bitrate", mediaFile.bitrate);
            jsonObject.put("url", mediaFile.url);
            jsonObject.put("width", mediaFile.width);
            jsonObject.put("height", mediaFile.height);
            jsonObject.put("apiFramework", mediaFile.apiFramework);
            _jsonArray.put(jsonObject);
        }
    }
}
