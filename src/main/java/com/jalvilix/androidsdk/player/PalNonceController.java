/*
 * Produces PAL nonces through the IMA PAL NonceLoader and reports player activity to the resulting
 * NonceManager. Configuration comes from JalvilixConfig. The session ID, update URL, player size
 * and volume come from earlier player, ad and view events. On VIDEO_STARTED the current nonce is
 * posted to the update URL, and a timer starts that fetches a new nonce every noncePeriod seconds
 * and posts it when it changes; VIDEO_ENDED stops the timer. The post needs both the session ID
 * from stream metadata and the update URL from the loaded video JSON, so those events must arrive
 * before VIDEO_STARTED.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.integration.configs.PalConfig;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.adobe.PlayerEventListener;
import com.jalvilix.androidsdk.util.Condition;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Timeout;
import com.google.ads.interactivemedia.pal.ConsentSettings;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalNonceController
        extends PlayerEventListener implements OnCompleteListener<NonceManager> {

    private static String TAG = "PalManager";

    /**
     * True while a nonce request is outstanding. fetchNonceSynchronous waits on it, and the
     * handlers called from onComplete clear it.
     */
    private boolean fetching;
    /**
     * Read for willAdPlayMuted; lastVolume holds the level to restore on unmute.
     */
    private float volume = 0.9F;
    private float lastVolume = 0.9F;
    private String sessionId = null;
    private String updateUrl = null;
    private PlayerLayout videoInfo = null;
    private boolean nonceEnabled = true;
    /**
     * Holds the latest content or ad start, which decides whether a view tap counts as an ad
     * click.
     */
    private PlaybackEvent currentStreamEvent = null;
    private Timeout nonceTimer = null;

    private NonceManager nonceManager = null;

    /**
     * Configuration info.
     */
    private PalConfig adRequestConfig;
    private OpenMeasurementConfig omidConfig;
    private ConsentSettings consentSettings;

    /**
     * PAL nonce.
     */
    private String nonce;

    /**
     * The NonceLoader used to request the NonceManager.
     */
    private NonceLoader nonceLoader;

    /**
     * Without both PAL and Open Measurement configuration, the constructor calls release at once.
     */
    public PalNonceController(Context context) {
        adRequestConfig = JalvilixConfig.getInstance().palConfig;
        omidConfig = JalvilixConfig.getInstance().openMeasurementConfig;
        consentSettings = ConsentSettings.builder().build();
        nonceLoader = new NonceLoader(context, consentSettings);
        nonce = null;
        if (adRequestConfig == null || omidConfig == null) {
            release();
        }
    }

    private void onNonceGenerated(String nonceStr) {
        Logger.logDebug(TAG, "onNonceGeneration() :" + nonceStr);
        synchronized (this) {
            nonce = nonceStr;
        }

        // Clearing fetching is what ends the wait in fetchNonceSynchronous.
        fetching = false;
    }

    private void onNonceGenerationFailed(String error) {
        Logger.logDebug(TAG, "onNonceGenerationFailure() : " + error);
        synchronized (this) {
            nonce = null;
        }

        fetching = false;
    }

    private void sendPlaybackStart() {
        if(null != nonceManager) {
            nonceManager.sendPlaybackStart();
        }
    }

    private void sendPlaybackEnd() {
        if(null != nonceManager) {
            nonceManager.sendPlaybackEnd();
        }
    }

    @Override
    public void release() {
        // Playback end is reported before the manager is dropped, because later calls find it
        // null.
        sendPlaybackEnd();
        nonceManager = null;
        super.release();
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent event, String msg, Bundle payload) {
        if(releasePending) return false;

        switch (event) {
            case VIDEO_LOAD_SUCCESS:
                // Only a load carrying videoJson updates the update URL and nonceEnabled; a JSON
                // parse error leaves both unchanged.
                if(payload.getString("videoJson") != null) {
                    try {
                        String url = payload.getString("playURL");
                        JSONObject videoJson = new JSONObject(payload.getString("videoJson"));

                        findUpdateUrl(videoJson,url);

                        String videoType = videoJson.optString("video_type");
                        nonceEnabled = !videoType.equalsIgnoreCase("2"); //Video type "2" turns this flag off.
                    } catch (JSONException e) {
                    }

                }
                break;

            default:
                break;
        }

        return super.onPlayerEvent(event, msg, payload);
    }

    @Override
    public boolean onAdEvent(PlayerEvents.AdEvent2 event, Bundle payload) {
        if(releasePending) return false;

        switch (event) {
            //Capture Jalvilix Session ID.
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if (payload != null) {
                    // A payload without the key sets sessionId to null, which stops later nonce
                    // posts.
                    sessionId = payload.getString("jalvilixSessionID", null);
                }
                break;

            default:
                break;
        }

        return super.onAdEvent(event, payload);
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent event, Bundle bundle) {
        if(releasePending) return false;

        switch(event) {
            case VIDEO_STARTED:
                sendPlaybackStart();
                // Rotation is scheduled only when nonceEnabled is true, that is, when video_type
                // is not "2". When the flag is false, playback start is reported and the case ends.
                if(!nonceEnabled) {
                    break;
                }

                //Post nonce to the update URL.
                postNonceToUpdateUrl();

                // Any running timer is finished before a new one is scheduled, which keeps a
                // single rotation chain when VIDEO_STARTED repeats.
                if(nonceTimer != null) {
                    nonceTimer.tryFinish();
                    nonceTimer = null;
                }

                //Schedule a periodic nonce retrieval.
                Logger.logDebug(TAG, "Initiating Nonce Beacons.");
                scheduleNextUpdate();
                break;

            case VIDEO_ENDED:
                sendPlaybackEnd();
                //Stop scheduling nonce retrievals.
                if(nonceTimer != null) {
                    Logger.logDebug(TAG, "Stopping periodic timer.");
                    nonceTimer.tryFinish();
                    nonceTimer = null;
                }
                break;

            case VIDEO_MUTED:
                // Muting saves the level and zeroes it: volume 0.5 becomes 0, and unmuting
                // restores 0.5. A volume change updates both values, so an unmute after it
                // restores the new level.
                lastVolume = volume;
                volume = 0f;
                break;

            case VIDEO_UNMUTED:
                volume = lastVolume;
                break;

            case VIDEO_VOLUME_CHANGED:
                if(bundle != null) {
                    volume = bundle.getFloat("volume", volume);
                    lastVolume = volume;
                }
                break;

            case STREAMINFO_CONTENT_STARTED:
                currentStreamEvent = PlaybackEvent.STREAMINFO_CONTENT_STARTED;
                break;

            case STREAMINFO_AD_STARTED:
                currentStreamEvent = PlaybackEvent.STREAMINFO_AD_STARTED;
                break;

            case VIDEOVIEW_TABBED:
                if(nonceManager != null) {
                    // A tap counts as a click only while the latest stream event was an ad start.
                    // A touch is also sent when the bundle carries a non-null motionEvent.
                    if (currentStreamEvent == PlaybackEvent.STREAMINFO_AD_STARTED) {
                        nonceManager.sendAdClick();
                        Logger.logDebug(TAG, "Sent Ad Click Impression.");

                        if(bundle != null && bundle.containsKey("motionEvent")) {
                            try {
                                final MotionEvent motionEvent = bundle.getParcelable("motionEvent");
                                if (motionEvent != null)
                                    nonceManager.sendAdTouch(motionEvent);
                            } catch (Exception e) {
                                //Exception parsing Motion Event.
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }

        return super.onPlaybackEvent(event, bundle);
    }

    /**
     * Scans published_urls for entries whose embed_url or backup_url equals playUrl, ignoring
     * case, and takes update_url or backup_update_url to match. A later match overwrites an
     * earlier one, a match missing the key sets null, and no match keeps the previous updateUrl.
     */
    public void findUpdateUrl(JSONObject videoJson, String playUrl) {

        if(playUrl == null || videoJson == null) return;

        JSONArray publishedUrls = videoJson.optJSONArray("published_urls");
        if(publishedUrls == null) return;

        for(int i = 0; i < publishedUrls.length(); i++) {
            JSONObject pubUrl = publishedUrls.optJSONObject(i);
            if(pubUrl == null) continue;

            String primaryUrl = pubUrl.optString("embed_url", null);
            String backupUrl = pubUrl.optString("backup_url", null);

            String updateKey;
            if(playUrl.equalsIgnoreCase(primaryUrl)) {
                updateKey = "update_url";
            } else if(playUrl.equalsIgnoreCase(backupUrl)) {
                updateKey = "backup_update_url";
            } else {
                continue;
            }

            updateUrl = pubUrl.optString(updateKey, null);
        }
    }

    @Override
    public void onPlayerViewChanged(PlayerLayout videoInfo) {
        super.onPlayerViewChanged(videoInfo);
        if(releasePending) return;

        this.videoInfo = videoInfo;
    }

    public boolean isActive() {
        return !releasePending;
    }

    public void postNonceToUpdateUrl() {
        if(sessionId == null || updateUrl == null) { //Can't handle nonce rotation without updateURL and sessionID.
            return;
        }
        //Insert DCS session ID in the place of placeholder.
        updateUrl = updateUrl.replace("{{DCS_SESSION_ID}}",sessionId);
        try {
            JSONObject nonceJson = new JSONObject();
            // If nonce is null, org.json's put removes the key, so the body becomes {"dfp":{}}.
            nonceJson = nonceJson.put("pal_nonce", nonce);
            JSONObject payload = new JSONObject();
            payload = payload.put("dfp", nonceJson);
            HttpUtil.postWithContentType(updateUrl, payload.toString(), "application/json; charset=utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts noncePeriod from seconds to milliseconds (300 gives 300000) and creates a Timeout.
     * When it fires and no release is pending, it fetches a new nonce on that thread. It posts the
     * nonce only when both the old and new nonces exist and differ ignoring case, then schedules
     * the next run. Returns whether a timer was created.
     */
    public boolean scheduleNextUpdate() {
        long delay = (long)(JalvilixConfig.getInstance().palConfig.noncePeriod * 1000.0);
        Logger.logDebug(TAG, String.format("Next update in %s ms", delay));

        Timeout timer = Timeout.create(delay, new Condition() {
            @Override
            public Object check(Object value) {
                if(!releasePending) {
                    String previousNonce = nonce;
                    fetchNonceSynchronous();
                    if(nonce != null && previousNonce != null && !previousNonce.equalsIgnoreCase(nonce)) {
                        postNonceToUpdateUrl();
                    }
                    scheduleNextUpdate();
                }
                return null;
            }
        });

        nonceTimer = timer;
        return timer != null;
    }

    /**
     * Starts a request and, if it started, passes Timeout.waitUntilSuccess a condition met once
     * fetching is false, with nonceTimeout converted to milliseconds (2.5 gives 2500). Returns
     * true only when the request started and a nonce is present afterwards.
     */
    public boolean fetchNonceSynchronous() {
        boolean success = requestNonce();
        //Wait for the NonceGeneration to succeed or fail.
        long maxWait = (long)(JalvilixConfig.getInstance().palConfig.nonceTimeout * 1000.0);
        Logger.logDebug(TAG, "fetchNonceForAdRequestSynchronous() : " + success);
        if(success) {
            Timeout.waitUntilSuccess(new Condition() {
                @Override
                public Object check(Object value) {
                    return !fetching;
                }
            }, maxWait);
        }

        //Determine if we have a valid nonce or not.
        boolean hasValidNonce = success && nonce != null;

        //Return value.
        return hasValidNonce;
    }

    @Override
    public void onComplete(Task<NonceManager> task) {
        // A non-null task whose q() is true supplies the NonceManager kept for playback reporting.
        // Any other outcome clears the nonce through the failure path.
        if (task != null && task.q()) {
            nonceManager = task.getResult();
            onNonceGenerated(nonceManager.getNonce());
        } else {
            onNonceGenerationFailed("Failed to complete Nonce task");
        }
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Clears the previous nonce, builds a NonceRequest from config and current player state, and
     * starts an asynchronous load whose result arrives in onComplete. Returns false when there is
     * no loader or when building or starting the request throws.
     */
    public boolean requestNonce() {
        Logger.logDebug(TAG, "generateNonceForAdRequest()");
        //Reset class level values for a new nonce generation request.
        fetching = false;
        nonce = null;

        //Ignore request if no NonceLoader is available.
        if (nonceLoader == null)
            return false;

        try {
            //Prepare values.
            final String omidVersion = (omidConfig.omidApiVersion != null)
                    ? omidConfig.omidApiVersion
                    : com.iab.omid.library.aktatech.Omid.b();

            //Build request object.
            final NonceRequest.Builder builder = NonceRequest.builder();
            builder.descriptionURL(adRequestConfig.descriptionUrl);
            builder.omidVersion(omidVersion);
            builder.omidPartnerName(omidConfig.partnerName);
            builder.omidPartnerVersion(omidConfig.partnerVersion);
            builder.playerType("jalvilix-android");
            builder.playerVersion(SdkInfo.getVersion());
            if(adRequestConfig.ppid != null)
                builder.ppid(adRequestConfig.ppid);

            // Config sizes are truncated to int, and a positive controller size replaces them on
            // each axis. Config 640x360 with a controller width of 1280 and a height of 0 gives
            // 1280x360.
            int videoPlayerWidth   = (int) adRequestConfig.expectedVideoPlayerWidth;
            int videoPlayerHeight  = (int) adRequestConfig.expectedVideoPlayerHeight;
            if(videoInfo != null) {
                PlayerLayout.AdViewController adController = videoInfo.adController;
                if(adController.getWidth() > 0)
                    videoPlayerWidth = adController.getWidth();
                if(adController.getHeight() > 0) {
                    videoPlayerHeight = adController.getHeight();
                }
            }
            builder.videoPlayerWidth(videoPlayerWidth);
            builder.videoPlayerHeight(videoPlayerHeight);
            builder.willAdAutoPlay(true);
            // Muted means a volume at or below 0, as VIDEO_MUTED sets it.
            builder.willAdPlayMuted((volume <= 0));
            builder.iconsSupported(true);

            //Prepare NonceManager object.
            nonceLoader.loadNonceManager(builder.build())
                    .addOnCompleteListener(this);

            fetching = true;
            //Nonce request in progress, set nonce to null again.
            nonce = null;
        } catch(Exception ex) {
            Logger.logError(TAG, "NonceGenerator exception: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }

        return true;
    }
}
