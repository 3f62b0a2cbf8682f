package com.jalvilix.androidsdk.player.playlist;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Tuple;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playable object contains all information needed to play a video stream.
 * It manages information about urls, flavor of the stream, and ad configuration (if any).
 */
public class Playable {

    /**
     * Priority drives compareStreamType: a higher number wins, so DASH outranks M3U8, which
     * outranks MP4, and NULL always loses.
     */
    public enum StreamType {
        M3U8 (2, "application/x-mpegurl"),
        DASH (3, "application/dash+xml"),
        MP4 (1, "video/mp4"),
        NULL (0, "");

        private final String mimeType;
        private final int priority;

        StreamType(int priority, String mimeType) {
            this.priority = priority;
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * One candidate play URL plus the time it was last marked active; -1 means not active.
     */
    private class PlayUrl {

        private URL url;
        private long timestamp = -1;
        public PlayUrl(URL url) {
            this.url = url;
            timestamp = -1;
        }

        public void markActive(boolean active) {
            timestamp = (active ? System.currentTimeMillis() : -1);
        }

        public boolean isFresh() {
            // A URL stays fresh for 300000 ms (5 minutes) after being marked active, e.g. marked
            // at t=1000 it is fresh until t=301000.
            boolean freshState = (timestamp != -1) && ((timestamp + 300000L) > System.currentTimeMillis());
            return freshState;
        }
    };

    private static final String LOG_TAG = "a";

    private boolean                     isVod;
    private StreamType                  streamType;
    private int                         durationMs;
    private int                         currentIndex;
    private ArrayList<PlayUrl>          playUrls;
    private Tuple<String, String>       headers;
    private UUID                        sessionId;
    private String                      playUrlTag = null;
    private boolean                     isAd;
    private VastAd                      vastAd;
    private Bundle                      extras;
    public String                       assetId;
    private PlaybackOptions             config;

    /**
     * Constructor of a simple Url and MimeType
     *
     * @param url the play url.
     * @param mimeType the mime type of the play url.
     * @param isVOD true if this a VOD content. For Live, this needs to be false.
     * @param playbackOptions configuration as set by SDK client. This is constant across all playables.
     */
    protected Playable(URL url, String mimeType, boolean isVOD, PlaybackOptions playbackOptions) {

        this.isVod = isVOD;
        streamType = parseStreamType(mimeType);
        durationMs = -1;
        this.extras = new Bundle();
        currentIndex = 0;
        playUrls = new ArrayList<>();
        playUrls.add(new PlayUrl(url));
        sessionId = UUID.randomUUID();
        playUrlTag = null;
        assetId = null;
        config = playbackOptions;
    }

    /**
     * Null or empty mime types map to NULL; M3U8 names must match exactly ignoring case, while
     * DASH and MP4 match any mime containing "dash" or "mp4" (case-sensitive).
     */
    private static StreamType parseStreamType(String mimeType) {
        StreamType streamType = StreamType.NULL;

        if (mimeType != null && mimeType.length()>0) {
            if (mimeType.equalsIgnoreCase("m3u8-variant") || mimeType.equalsIgnoreCase("m3u8") || mimeType.equalsIgnoreCase("application/x-mpegURL")) {
                streamType = StreamType.M3U8;
            } else if (mimeType.contains("dash")) {
                streamType = StreamType.DASH;
            } else if (mimeType.contains("mp4")) {
                streamType = StreamType.MP4;
            }
        }
        return streamType;
    }

    /**
     * Compare the type of stream given the mime type.
     *
     * @param mime1 mime type for the first stream.
     * @param mime2 mime type for the second stream.
     * @return positive, negative or zero value, just like in integer comparison.
     */
    public static int compareStreamType(String mime1, String mime2) {
        StreamType st1 = parseStreamType(mime1);
        StreamType st2 = parseStreamType(mime2);
        // For equal types an "m3u8-variant" mime sorts above a plain one; if both are variants,
        // mime1 still wins with 1. Different types compare by priority, e.g. DASH vs MP4 gives 3 -
        // 1 = 2. A null mime1 or mime2 throws here when the types are equal.
        return (st1 == st2 ? (mime1.equalsIgnoreCase("m3u8-variant") ? 1 : (mime2.equalsIgnoreCase("m3u8-variant")? -1 : 0)) : st1.priority - st2.priority);
    }

    /**
     * Creates a new playable object using the url and mime type.
     *
     * @param playUrl url string.
     * @param mimeType mime type of the play url stream.
     * @param isVOD flag indicating if it is VOD.
     * @param playbackOptions configuration as set by SDK client. This is constant across all playables.
     * @return the new Playable object, or null.
     */
    public static Playable create(String playUrl, String mimeType, boolean isVOD, PlaybackOptions playbackOptions) {
        URL url = null;

        try {
            url = new URL(playUrl);
        } catch (MalformedURLException e) {
            Logger.logError("PlayableURL", "Bad play URL!");
            return null;
        }
        return new Playable(url, mimeType, isVOD, playbackOptions);
    }

    /**
     * Creates a new Playable object from json data
     *
     * @param json the json data representing a VastAd.
     * @param isVod flag indicating if this is for VOD.
     * @return The new Playable object, or null.
     */
    public static Playable fromVastJson(JSONObject json, boolean isVod) {
        // Stays null when the VAST JSON fails to parse, has no media URL, or the URL is malformed.
        Playable playable = null;

        try {
            VastAd vastAd = new VastAd(json);

            // a play URL must be available.
            if (vastAd.getMediaUrl() == null) {
                Logger.logDebug("PlayableVastAd", "No play URL! ");
                return null;
            }

            //  all other items optional.
            playable = create(vastAd.getMediaUrl(), vastAd.getMediaType(), isVod, PlaybackOptions.create());
            if (playable != null) {
                // Non-positive ad durations are ignored by setDurationMs, leaving -1.
                playable.setDurationMs(vastAd.getDurationMillis());

                // This also marks the playable as an ad.
                playable.setVastAd(vastAd);
            }
        } catch (JSONException e) {
            Logger.logDebug("PlayableVastAd", "VastAd JSON Exception: "+e.getMessage());
        }

        return playable;
    }

    public void setDurationMs(int durationMs) {
        // Only positive values are kept, so -1 keeps meaning "unknown".
        if (durationMs > 0) {
            this.durationMs = durationMs;
        }
    }

    public void setConfig(PlaybackOptions config) {
        this.config = config;
    }

    public void setPlayUrlTag(String playUrlTag) {
        this.playUrlTag = playUrlTag;
    }

    public void setCurrentUrl(URL url) {
        // Replaces the URL of the current entry in place; throws if currentIndex is past the list,
        // e.g. Integer.MAX_VALUE after a failed failover.
        this.playUrls.get(currentIndex).url = url;
    }

    public void setHeaders(Tuple<String, String> headers) {
        this.headers = headers;
    }

    public void setPlaybackId(String id) {

    }

    public void markCurrentActive(boolean active) {

        // currentIndex can be Integer.MAX_VALUE after failover found nothing, so it is checked
        // before use.
        if (currentIndex < playUrls.size()) {
            playUrls.get(currentIndex).markActive(active);
        } else  {
            Logger.logError(LOG_TAG, "Current play url index is not available in playURLs. " + currentIndex +"/"+playUrls.size());
        }
    }

    /**
     * Stream Failover:
     * When a play URL is active, it must be marked as active.
     * Playerbase should mark it active when playback started and should unmark it when the player
     * is hidden or a different stream is about to be played.
     * If a URL is within this play period, it will be marked active and not be selected for
     * failover.
     *
     * At the time of failover, we check the timestamp of each playUrl. If a url has a timestamp
     * that is not within 5 minutes from now, it will be used. The play Urls are used in the order
     * they were set. If none is available, no current url is selected.
     */
    public void failover() {

        int length = playUrls.size();

        // check if current is active in which case no failover.
        if ((currentIndex >= length) || isUrlFresh(currentIndex)) {
            for (int i = 0; i < length; ++i) {
                if (!isUrlFresh(i)) {
                    if (i != 0) {
                        Logger.logDebug(LOG_TAG, "Stream failover: playing backup stream " + (i+1) + " / " + length);
                    }
                    // The first non-fresh URL in insertion order is picked, which may be the
                    // primary at index 0.
                    currentIndex = i;
                    return;
                }
            }

            // there are no available urls.
            currentIndex = Integer.MAX_VALUE;
            Logger.logDebug(LOG_TAG, "No failover: Playing primary. ");
        }
    }

    public void addUrl(URL url) {
        playUrls.add(new PlayUrl(url));
    }

    /**
     * Backup URLs are appended after the primary, so failover tries them in the order added.
     * Returns false and adds nothing on a malformed URL.
     */
    public boolean addBackupUrl(String backupUrl) {
        URL url;
        try {
            url = new URL(backupUrl);
            playUrls.add(new PlayUrl(url));
            return true; // finished successfully.
        } catch (MalformedURLException e) {
            Logger.logError("Playable.", "Backup URL is malformed.");
        }
        return false;
    }

    public int getDurationSeconds() {
        // Integer division truncates, and the -1 "unknown" duration yields 0.
        return durationMs / 1000;
    }

    /**
     * Nothing hands a Playable its manifest text ahead of time, so the player fetches it.
     */
    public String getManifest() {
        return null;
    }

    public PlaybackOptions getConfig() {
        return config;
    }

    public String getPlayUrlTag() {
        return playUrlTag;
    }

    public URL getCurrentUrl() {
        // Any index other than the sentinel that is past the list still throws.
        return (currentIndex == Integer.MAX_VALUE ? null : playUrls.get(currentIndex).url);
    }

    public Bundle getExtras() {
        return extras;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public Tuple<String, String> getHeaders() {
        return headers;
    }

    public String getAssetId() {
        return (assetId != null ? assetId : null);
    }

    public int getUrlCount() {
        return playUrls.size();
    }

    public URL getUrl(int index) {
        return playUrls.get(index).url;
    }

    public VastAd getVastAd() { return this.vastAd; }

    /**
     * True either when a VastAd is attached or when the ad flag was set by hand.
     */
    public boolean hasAd() { return (this.vastAd != null || isAd); }

    public boolean isUrlFresh(int index) {
        return playUrls.get(index).isFresh();
    }

    @Override
    public String toString() {
        return "CP: isVod:" + isVod + " isAd:" + isAd;
    }

    public boolean hasVastAd() {
        return (this.vastAd != null);
    }

    public boolean isVod() {
        return this.isVod;
    }

    // Shortcut for checking if the vast ad is VPAID
    public boolean isVastAdReady() {
        // True only for VPAID VAST ads.
        return hasVastAd() && this.vastAd.isVpaid();
    }

    public void clearActiveFlags() {
        if (playUrls != null)
            for (PlayUrl playUrl : playUrls)
                playUrl.markActive(false);
    }

    public void setVastAd(VastAd vastAd) {
        this.vastAd = vastAd;
        // Set the ad flag to true to indicate this playable is an ad
        this.isAd = true;
    }

    public void setAd(boolean isAd) {
        this.isAd = isAd;
    }
}
