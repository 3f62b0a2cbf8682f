/*
 * Callback interface through which StreamTracker reports stream start, block and cue changes, ad
 * positions, tracking data, seek requests and playhead positions to the player layer.
 */
package com.jalvilix.androidsdk.player;

import org.json.JSONArray;
import org.json.JSONObject;

public interface StreamListener {
    void onSeekTo(double time, int blockIx, int discIx);

    void onCueEnded(int discIx);

    void onVastAdStarted(JSONObject adObjectJson, int blockIx, int discCount, double startTime, double duration, String tag, double[] discDurations, int discIx, double ttl);

    void onTracking(JSONArray tracking);

    /**
     * positions are the content-time starts of unplayed ad blocks; normalizedPositions gives the
     * same values as percentages of total content duration.
     */
    void onAdPositions(double[] positions, double[] normalizedPositions);

    void onAdInfo(int discIx, double startTime, JSONObject adInfo);

    void onPosition(double time, double total, double videoTime, int blockIx, int discIx, double timeUntilAdSkippable);

    void onAdBlockStarted(int blockIx, int numDiscs, double duration, double[] discDurations, String tag, double startTime, JSONArray tracking);

    void onContentBlock(int blockIx, double duration, double startTime);

    void onBlockEnded(int blockIx, boolean played);

    void onStreamStart(double duration, JSONObject info);
}
