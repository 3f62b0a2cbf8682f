/*
 * Tracks which stream segment (content, slate or ad) is playing, and turns segment changes and
 * server ad-info objects into player and plugin events for ad pods and single ads. VAST JSON
 * arrays are fetched per URL and kept in vastCache, and their tracking entries are published as
 * ping, view and pod-end events. currentAd holds the last ad-info object, and AdState.resolveState
 * reads it to decide whether a new pod has begun and whether break-end tracking is due.
 * onSegmentChanged and handleAdInfo are the entry points. handleAdInfo fetches on the calling
 * thread, so it blocks while a VAST URL loads.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Condition;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.MiscUtils;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdBreakTracker {
    private static final String TAG = "j0";

    /**
     * Starts as "master", so a first "master" segment counts as no change and publishes nothing.
     */
    public String currentSegment = "master";
    public String pendingAdId = "";
    public String pendingVastUrl = "";
    public String pendingCreative = "";
    /**
     * Keyed by VAST URL. Entries are never removed, and the arrays are changed in place when
     * breakStart entries are consumed.
     */
    public HashMap<String, JSONArray> vastCache = new HashMap<>();
    /**
     * The "prestart" flag makes resolveState return PreStart until endAdBreak or handleAdInfo
     * replaces this object.
     */
    public JSONObject currentAd = new JSONObject();
    /**
     * Starts at -1, so the first in-stream pod reports index 0 after startInStreamAd's increment.
     */
    public int adPodIndex = -1;

    public AdBreakTracker() {
        try {
            currentAd.put("prestart", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches and parses the VAST JSON once per URL with a 5 s limit, then runs the callback. A
     * failed fetch or parse is not cached and will be retried on the next call.
     */
    private void cacheVastUrl(final String vastUrl, Condition callback) {
        // An empty URL skips the fetch but still runs the callback, which then finds no cached
        // array; handleAdInfo passes one when vast_meta_url is absent.
        if (!vastUrl.equalsIgnoreCase("") && !vastCache.containsKey(vastUrl)) {
            String vast = HttpUtil.fetchTextWithTimeouts(vastUrl, 1, 5000, 5000);
            if (vast != null) {
                try {
                    vastCache.put(vastUrl, new JSONArray(vast));
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        } else {
            Logger.logDebug(TAG, "Using old vast info");
        }
        // Runs whether or not the fetch succeeded. The callback in loadVast reads vastCache itself
        // and does not use the value passed here.
        callback.check(vastUrl);
    }

    /**
     * Publishes an EVENT_AD_POD_END with the URL of each breakEnd entry in the last ad of the VAST
     * array. An empty array makes getJSONObject(-1) throw, which is caught and logged.
     */
    private void sendBreakEndTracking(JSONArray vast) {
        if (vast == null) {
            Logger.logDebug(TAG, "Could not retrieve VAST information.");
            return;
        }
        try {
            JSONObject currentAdVast = vast.getJSONObject(vast.length() - 1);
            JSONArray tracking = currentAdVast.optJSONArray("tracking");
            if (tracking != null) {
                for (int i = 0; i < tracking.length(); i++) {
                    JSONObject item = tracking.getJSONObject(i);
                    if (item.optString("type",null) != null && item.optString("type").equalsIgnoreCase("breakEnd")) {
                        Bundle b = new Bundle();
                        b.putString("url", item.getString("url"));
                        b.putString("reason", "AdBreak-end impression");
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_POD_END, b);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(TAG,"Failed to parse Vast JSON");
        }
    }

    /**
     * Reads the tracking list of the last ad in the array. videoView entries are published as
     * EVENT_SMART_XML on every call, while breakStart entries become EVENT_PING_REQUEST only when
     * fireImpression is true. An empty array throws JSONException to the caller.
     */
    private void sendTrackingEvents(JSONArray vast, boolean fireImpression ) throws JSONException {
        if (vast == null) {
            Logger.logDebug(TAG, "Could not retrieve VAST information.");
            return;
        }

        JSONObject currentAdVast = vast.getJSONObject(vast.length() - 1);
        JSONArray tracking = currentAdVast.optJSONArray("tracking");
        if (tracking != null) {
            for (int i = 0; i < tracking.length(); i++) {
                JSONObject item = tracking.getJSONObject(i);
                if (item.optString("type", null) != null) {
                    String itemType = item.optString("type");
                    if (itemType.equalsIgnoreCase("videoView")) {
                        Bundle b = new Bundle();
                        b.putString("type", item.getString("type"));
                        b.putString("url", item.getString("url"));
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_SMART_XML, b);
                    } else if (itemType.equalsIgnoreCase("breakStart")) {
                        if (fireImpression) {
                            Bundle b = new Bundle();
                            b.putString("url", item.getString("url"));
                            b.putString("reason", "AdBreak-slot impression");
                            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_PING_REQUEST, b);
                            // The entry is overwritten with an empty object in the cached array,
                            // so a later call for the same URL finds no type and does not ping the
                            // break start again.
                            tracking.put(i, new JSONObject());
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a pod holding one server-side ad of unknown length (duration -1) for "ad" segments
     * that carry no stream cue, and publishes the pod-start and ad-start events back to back. It
     * leaves currentAd unchanged.
     */
    private void startInStreamAd() {
        adPodIndex++;

        //Start ad "pod" event.
        Bundle b = new Bundle();
        b.putString("type", "midroll");
        b.putDouble("duration", -1);
        b.putInt("numOfAds", 1);
        b.putInt("adPodIndex", adPodIndex);
        b.putBoolean("clientside", false);
        SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, b);

        Bundle b2 = new Bundle();
        b2.putDouble("duration", -1);
        b2.putInt("podDuration", adPodIndex);
        b2.putInt("numAds", 1);
        b2.putString("companions", "");
        b2.putBoolean("clientside", false);
        b2.putString("type", "midroll");
        b2.putString("adid", "");
        b2.putInt("adBitrate", 0);
        SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, b2);

        Logger.logDebug(TAG, "Instream ad started. ");
        Logger.logDebug(TAG, "Ad pod bundle" + b);
        Logger.logDebug(TAG, "Ad bundle" + b2);
    }

    /**
     * Sends break-end tracking only when the finished ad resolved to VastAd, using the cached
     * array for its vast_meta_url. A missing key throws, a missing cache entry reaches
     * sendBreakEndTracking as null, and both cases are only logged.
     */
    private void endAdBreak() {
        AdState currentState = AdState.resolveState(currentAd);
        if (currentState == AdState.VastAd) {
            try {
                sendBreakEndTracking(vastCache.get(currentAd.getString("vast_meta_url")));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.logDebug(TAG, "Unable to obtain vast info for ad break");
            }
        }
        // An empty object resolves to Content, so the next handleAdInfo opens a new pod.
        currentAd = new JSONObject();
    }

    /**
     * Acts only when segment differs from currentSegment, ignoring case, so repeated notices for
     * the same segment publish nothing. Segments other than master, slate and ad are just
     * recorded. payload is read only for "ad" and must be non-null then.
     */
    public void onSegmentChanged(String segment, JSONObject payload) {
        if (!currentSegment.equalsIgnoreCase(segment)) {
            if (segment.equalsIgnoreCase("master")) {
                Logger.logDebug(TAG, "Content started.");
                PlaybackEvent streamInfo = PlaybackEvent.STREAMINFO_CONTENT_STARTED;
                Bundle b = new Bundle();
                SdkInfo.publishPlayerEvent(streamInfo, b);
                endAdBreak();
            } else if (segment.equalsIgnoreCase("slate")) {
                Logger.logDebug(TAG, "Slate started.");
                PlaybackEvent streamInfo = PlaybackEvent.STREAMINFO_SLATE_STARTED;
                Bundle b = new Bundle();
                SdkInfo.publishPlayerEvent(streamInfo, b);
                endAdBreak();
            } else if (segment.equalsIgnoreCase("ad")) {
                //Start an in-stream ad unless the payload carries a stream cue.
                if (!payload.has("jalvilixStreamCue"))
                    startInStreamAd();
            }
        }

        // Stored even when unchanged, so the stored casing follows the latest call.
        currentSegment = segment;
    }

    /**
     * Fetches or reuses the VAST array for vastUrl, then publishes its tracking events. A null URL
     * does nothing, and JSON errors from the tracking step are logged.
     */
    public void loadVast(final String vastUrl, final boolean fireImpression) {
        if (vastUrl == null) {
            return;
        }

        cacheVastUrl(vastUrl, new Condition() {
            @Override
            public Object check(Object value) {
                try {
                    JSONArray vast = vastCache.get(vastUrl);
                    sendTrackingEvents(vast, fireImpression);
                } catch (JSONException e) {
                    Logger.logWarning(TAG, "Failed to parse Vast JSON");
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Handles one ad of a server-side break. Tracking for its VAST URL is sent first, and a
     * sequence of 0 or a missing sequence stops there. Otherwise it publishes the ad's VAST entry,
     * then the pod start when a new break begins, then the ad start, and adInfo becomes currentAd.
     */
    public void handleAdInfo(JSONObject adInfo) {
        loadVast(adInfo.optString("vast_meta_url"), true);
        int sequence = adInfo.optInt("sequence");
        if (sequence == 0) {
            return;
        }

        JSONObject thisAd = new JSONObject();

        try {
            JSONArray vast = vastCache.get(adInfo.getString("vast_meta_url"));
            // sequence is 1-based, so sequence 2 selects index 1 of the array. A missing array or
            // an out-of-range index leaves thisAd empty, and the events below are still published
            // with empty ad fields.
            thisAd = vast.getJSONObject(sequence - 1);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.logDebug(TAG, "Unable to obtain vast info for ad, sequence " + adInfo.optInt("sequence"));
        }

        try {
            thisAd.put("duration", adInfo.getInt("duration"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.logDebug(TAG, "Unable to obtain duration info for ad, sequence " + adInfo.optInt("sequence"));
        }

        Bundle b3 = new Bundle();
        // The plugin event carries the MD5 of ad_id, while the ad-start bundle below carries the
        // raw ad_id.
        b3.putString("adid", MiscUtils.md5(thisAd.optString("ad_id")));
        b3.putString("adTitle", thisAd.optString("ad_title"));
        b3.putString("adDescription", thisAd.optString("ad_description"));
        b3.putString("vast", thisAd.toString());
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_INCOMING_VAST_AD, b3);

        AdState currentState = AdState.resolveState(currentAd);

        // currentAd still holds the previous ad here. It resolves to VastAd only when it had a
        // midroll, preroll or postroll type and a sequence. So the first ad after content, after
        // slate or after an object with no type opens a pod.
        if (currentState != AdState.VastAd) { //new ad break, restart
            //Start ad "pod" event.
            Bundle b = new Bundle();
            b.putString("type", adInfo.optString("type", "midroll"));
            b.putDouble("duration", adInfo.optDouble("pod_duration"));
            // realNumAds wins over ad_count when present; with neither key the count is 0.
            b.putInt("numOfAds", adInfo.optInt("realNumAds", adInfo.optInt("ad_count")));

            if (adInfo.has("adPodIndex")) {
                b.putInt("adPodIndex", adInfo.optInt("adPodIndex") );
            }

            if (adInfo.has("contentTS") ) {
                b.putDouble("contentTS", adInfo.optDouble("contentTS"));
            }

            b.putBoolean("clientside", false);


            ArrayList<Integer> durations = new ArrayList<>();
            JSONArray JSdurations;
            JSdurations = adInfo.optJSONArray("durations");

            // The presence of the realDurations key replaces durations even when its value is not
            // an array, and in that case no list is put.
            if (adInfo.has("realDurations")) {
                JSdurations = adInfo.optJSONArray("realDurations");
            }

            if(JSdurations != null) {
                for (int q = 0; q < JSdurations.length(); q++) {
                    durations.add(JSdurations.optInt(q));
                }
                b.putIntegerArrayList("durations",durations);
            }
            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, b);
        }

        // Assigned before the ad-start bundle is built, so the next call compares against this ad.
        currentAd = adInfo;

        Bundle b2 = new Bundle();
        HashMap<String,ArrayList<String>> trackings_url;

        try {
            VastAd thisAd_vast = new VastAd (thisAd);
            JSONArray verifications_array = thisAd_vast.getVerificationsJson();
            trackings_url = thisAd_vast.getTrackingUrlsByLowerType();

            // Only the first clickthrough URL is passed on.
            if (trackings_url.get("clickthrough") != null) {
                b2.putString("clickThroughURL", thisAd_vast.getTrackingUrlsByLowerType().get("clickthrough").get(0));
            }

            ArrayList<String> trackings = trackings_url.get("clicktracking");
            if (trackings != null && trackings.size() > 0) {
                b2.putStringArrayList("clickTrackingURL", trackings);
            }

            trackings = trackings_url.get("expand");
            if (trackings != null && trackings.size() > 0) {
                b2.putStringArrayList("expand", trackings);
            }

            trackings = trackings_url.get("collapse");
            if (trackings != null && trackings.size() > 0) {
                b2.putStringArrayList("collapse", trackings);
            }

            // Defaults to an empty JSON array string when the ad has no verifications.
            b2.putString("verifications", verifications_array !=null ? verifications_array.toString() : "[]");

        }catch (JSONException e){
            e.printStackTrace();
        }

        // realAdIndex is 0-based and sequence is 1-based. realAdIndex 0 gives seq 1, while
        // sequence 3 with no realAdIndex gives 3.
        b2.putInt("seq", adInfo.optInt("realAdIndex", adInfo.optInt("sequence")) + (adInfo.has("realAdIndex")?1:0));
        // optInt truncates before the value is stored as a double, so a duration of 15.7 becomes
        // 15.0.
        b2.putDouble("duration", adInfo.optInt("duration"));
        b2.putInt("podDuration", adInfo.optInt("pod_duration"));
        b2.putInt("numAds", adInfo.optInt("realNumAds", adInfo.optInt("ad_count")));
        b2.putString("companions", thisAd.optString("companions"));
        b2.putBoolean("clientside", false);
        b2.putString("type", adInfo.optString("type", "midroll"));
        b2.putString("adid", thisAd.optString("ad_id"));
        b2.putString("adTitle", thisAd.optString("ad_title"));
        b2.putString("adDescription", thisAd.optString("ad_description"));

        try {
            VastAd vastAd = new VastAd(thisAd);

            b2.putString("iconImageURL",vastAd.getIconData());
            b2.putString("iconClickThroughURL",vastAd.getClickThrough());


            b2.putStringArrayList("iconClickTrackingURLs",(ArrayList<String>)vastAd.getClickTrackings());
            b2.putStringArrayList("iconViewTrackingURLs",(ArrayList<String>)vastAd.getViewTrackings());

            b2.putInt("adBitrate", vastAd.getBitrateKbps());

            b2.putString("icons", vastAd.getIconsJson());

        } catch (JSONException jsonException) {
            // A parse failure here leaves out the icon, bitrate and tracking-list keys, but the
            // ad-start event is still published.
            Logger.logError(TAG, String.format("Error parsing VAST JSON: %s",jsonException.getLocalizedMessage()));
        }
        SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, b2);
    }

    private enum AdState {
        PreStart,
        Content,
        VastAd,
        InStreamAd;

        /**
         * Prestart wins. Otherwise type defaults to "content", and ad types split on whether
         * sequence is present: {"type":"midroll","sequence":2} gives VastAd, {"type":"midroll"}
         * gives InStreamAd, and {} gives Content.
         */
        private static AdState resolveState(JSONObject currentAdVast) {
            boolean sPrestart = currentAdVast.optBoolean("prestart",false);
            if (sPrestart) {
                return PreStart;
            }
            String sType = currentAdVast.optString("type","content");
            Logger.logDebug(TAG,"State check: type:" +sType+" vastJSON: "+currentAdVast);

            if (sType.equalsIgnoreCase("midroll") || sType.equalsIgnoreCase("postroll") || sType.equalsIgnoreCase("preroll")) {
                if (currentAdVast.has("sequence")) {
                    return VastAd;
                } else {
                    return InStreamAd;
                }
            } else {
                return Content;
            }
        }
    }
}
