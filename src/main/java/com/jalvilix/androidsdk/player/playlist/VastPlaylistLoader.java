/*
 * Turns a VAST URL into a list of ad Playables in three steps run in order: fetch the text, parse
 * it into a VastModel, then convert each JSON ad entry into a Playable. Each step passes null on
 * failure, and load() then returns null. parseAds recurses into entries whose ad_parameters hold
 * another VAST document, so the ads nested inside an entry come before that entry's own ad in the
 * list.
 */
package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.vast.VastModel;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastPlaylistLoader {

    private static final String LOG_TAG = "e";

    /**
     * Returns null when the fetch, the parse or the JSON conversion fails. It can return an empty
     * list when no entry yields a Playable, so callers must handle both cases.
     */
    public static ArrayList<Playable> load(String vastUrl, boolean isVod) {

        try {
            // Fetch VAST data from the provided URL
            String vastString = fetchVastString(vastUrl);

            // Parse the fetched VAST data as a VastModel
            VastModel vast = parseVast(vastString);

            if (vast != null) {

                // Parse out the individual ads, if available
                return parseAds(vast, isVod);

            } else {
                Logger.logError(LOG_TAG, "Unable parse vast string from: " + vastString);
                return null;
            }

        } catch (UnsupportedEncodingException e) {
            Logger.logError(LOG_TAG, "Unable get vast stream: " + e.getMessage());
            return null;
        }
    }

    private static String fetchVastString(String vastUrl) {
        // One try with 5 s read and connect timeouts.
        String vastString = HttpUtil.fetchTextWithTimeouts(vastUrl, 1, 5000, 5000);

        if (vastString != null) {
            return vastString;
        } else {
            Logger.logError(LOG_TAG, "Unable get vast string from: " + vastUrl);
            return null;
        }
    }

    /**
     * The text is encoded as UTF-8 bytes for the parser; getBytes is the only source of the
     * declared exception.
     */
    private static VastModel parseVast(String vastString) throws UnsupportedEncodingException {
        if(vastString != null)
            return VastParser.parse(new ByteArrayInputStream(vastString.getBytes("UTF-8")), 10, true);
        else {
            Logger.logError(LOG_TAG, "Vast String is null, can't parse content");
            return null;
        }
    }

    /**
     * A null model is logged and gives null, which is how a failed nested parse reaches the
     * caller.
     */
    private static  ArrayList<Playable> parseAds(VastModel vastModel, boolean isVod) throws UnsupportedEncodingException {
        if(vastModel != null) {
            try {
                JSONArray jsonArray = vastModel.toJsonArray();
                ArrayList<Playable> content = new ArrayList<>();
                int i = 0;
                while (i < jsonArray.length()) {
                    // create a VAST JSON Object
                    JSONObject jo = jsonArray.getJSONObject(i);

                    // Nested VAST inside ad_parameters is parsed, and the resulting ads are
                    // added to content.
                    if (!jo.isNull("ad_parameters")) {
                        String ad = jo.getString("ad_parameters");
                        if (ad != null && ad.length() > 0) {
                            VastModel adVast = parseVast(ad);
                            // recursively try to parse ads (if any)
                            ArrayList<Playable> nestedAds = parseAds(adVast, isVod);
                            // A nested document that fails to parse is skipped, so the outer
                            // entries are still collected.
                            if (nestedAds != null) {
                                content.addAll(nestedAds);
                            }
                        }
                    }

                    // Generate a new Playable
                    Playable playable = Playable.fromVastJson(jo, isVod);

                    // Add the newly created ad (if available) to the content
                    if(playable != null){
                        content.add(playable);
                        Logger.logDebug(LOG_TAG, "There are " + content.size() + " ads in the array");
                    }

                    i++;
                }
                return content;
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.logError(LOG_TAG, "Issue parsing Vast from JSON");
            }
        } else {
            Logger.logError(LOG_TAG, "Vast is null, unable to create VastAd playable list");
        }
        return null;
    }

}
