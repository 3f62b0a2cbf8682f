/*
 * Adapts SDK player, ad and playback callbacks into CloudAnalyticsClient calls, using state flags
 * to decide when each call is made. Load events fill mediaParams, program metadata fills
 * programParams and ad stream info fills adParams. These maps persist, so keys from earlier events
 * stay until overwritten. Content start is reported by whichever of VIDEO_STARTED,
 * STREAMINFO_AD_STARTED or STREAMINFO_CONTENT_STARTED comes first. VIDEO_ENDED schedules
 * flushAndEnd 500 ms later on the handler; it stops the session and clears the start flags for the
 * next video.
 */
package com.jalvilix.androidsdk.tracking.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.adobe.PlayerEventListener;
import com.jalvilix.androidsdk.session.AnalyticsConfig;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudVideoAnalytics extends PlayerEventListener {
    private CloudAnalyticsClient cloudAnalytics;

    //config related
    private AnalyticsConfig analyticsConfig;

    //media metadata
    private HashMap<String, Object> mediaParams;

    //program metadata
    private HashMap<String, Object> programParams;

    //ad metadata
    private HashMap<String, Object> adParams;

    //states
    private Boolean contentStarted;
    /**
     * Set on the first SDK_READY and never cleared, so later SDK_READY events are not forwarded.
     */
    private Boolean sdkReady;
    /**
     * Gates rebuffer reporting: while it is false, the next buffering event after content start is
     * dropped and only sets it to true.
     */
    private Boolean adPending;
    /**
     * True from onAdStarted until the matching onAdComplete; playhead updates are dropped while it
     * is set.
     */
    private Boolean adPlaying;
    private boolean isVod = false;
    private Handler mainHandler;
    /**
     * Set when the playlist completes so flushAndEnd skips its own onVideoEnded call; flushAndEnd
     * clears it again.
     */
    private Boolean playlistDone;

    /**
     * Kept as a field so flushAndEnd can remove pending posts of this same Runnable.
     */
    private final Runnable endRunnable = new Runnable(){
        @Override
        public void run(){
            flushAndEnd();
        }
    };

    public CloudVideoAnalytics(Context context){
        String trackerId = JalvilixConfig.getInstance().cloudVideoAnalyticsConfig.getStringByKey(JalvilixConfig.ApiParam.trackerId.toString());
        String endPoint = JalvilixConfig.getInstance().cloudVideoAnalyticsConfig.getStringByKey(JalvilixConfig.ApiParam.configUrl.toString());
        // Boolean.valueOf yields true only for "true" in any case, so a missing or other value,
        // null included, turns location off.
        Boolean enableGeoLuc = Boolean.valueOf(JalvilixConfig.getInstance().cloudVideoAnalyticsConfig.getStringByKey(JalvilixConfig.ApiParam.enableGeoLocation.toString()));
        analyticsConfig = AnalyticsConfig.get();
        //sampling rate fixed at 0
        analyticsConfig.setSamplingRate(0);
        analyticsConfig.geoLocationEnabled = enableGeoLuc;
        // The client is a singleton, so a second CloudVideoAnalytics shares the session built with
        // the first tracker id and endpoint.
        cloudAnalytics = CloudAnalyticsClient.create(context, trackerId, endPoint, null);
        if (enableGeoLuc) {
            String latitude = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.latitude);
            String longitude = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.longitude);
            if(latitude!=null &&  longitude!=null)
                cloudAnalytics.setLocation(latitude, longitude);
        }
        mediaParams = new HashMap<>();
        adParams = new HashMap<>();
        programParams = new HashMap<>();

        contentStarted = false;
        sdkReady = false;
        adPending = false;
        adPlaying = false;
        playlistDone = false;
        // A Handler built this way binds to the current thread's Looper, so this constructor must
        // run on a thread that has one; endRunnable later runs on that thread.
        mainHandler= new Handler();

        Log.v("CVAManager", "GoogleCloudMediaAnalytics initialized. Version:" + cloudAnalytics.getVersion());
    }

    private void flushAndEnd(){
        // Drops any further posts queued by repeated VIDEO_ENDED events, so one burst of end
        // events stops the session once.
        mainHandler.removeCallbacks(endRunnable);
        synchronized (CloudVideoAnalytics.this) {
            // When the playlist completed, onPlaylistCompleted has already been sent, so no
            // separate end is reported.
            if (!playlistDone) {
                cloudAnalytics.onVideoEnded();
            }
            cloudAnalytics.stop();
            playlistDone = false;
            contentStarted = false;
        }
    }


    @Override
    public boolean onPlayerEvent(PlayerEvent event, String eventDataJson, Bundle data) {

        if (event == PlayerEvent.SDK_READY) {
            if (!sdkReady){
                cloudAnalytics.onSdkReady();
                sdkReady = true;
            }

        } else if (event == PlayerEvent.VIDEO_LOAD_SUCCESS) {
            String videoJson = data.getString("videoJson");
            // Without videoJson, no media metadata is sent for this load.
            if(videoJson == null) return false;

            try {
                JSONObject jsonObject = new JSONObject(data.getString("videoJson"));
                //check VOD/LIVE
                isVod = jsonObject.optString("video_type").equalsIgnoreCase("2") ? false : true;

                //media id
                String mediaId = jsonObject.optString("upload_id");
                mediaParams.put("media_id", mediaId);
                //xurl replaces the media id when present
                String publisherId = jsonObject.optString("xurl");
                // optString returns "" for a missing key, so only a non-empty xurl replaces
                // upload_id. Example: upload_id "a1" with no xurl keeps "a1".
                if( publisherId!= null && publisherId.length()>0 ) {
                    mediaParams.put("media_id", publisherId);
                }

            } catch (JSONException e) {
                // If the JSON fails to parse, metadata is still sent, using whatever mediaParams
                // held before and the isVod value left from the previous load.
                e.printStackTrace();
            }

            mediaParams.put("stream_type", isVod ? "vod" : "linear");
            cloudAnalytics.setVideoMetadata(mediaParams);

        } else if (event == PlayerEvent.VIDEO_LOAD_STARTED) {
            cloudAnalytics.onVideoLoadStarted();
        }else if (event == PlayerEvent.VIDEO_LOAD_FAILURE) {
            cloudAnalytics.onVideoError();
        }else if (event == PlayerEvent.NEW_PROGRAM_METADATA) {
            //channel id, event id, event key
            try {
                String metaDataString = data.getString("metaDataString");
                JSONObject jsonObject = new JSONObject(metaDataString);
                // eventid is required: getString throws when it is missing, and the catch below
                // then skips sending program metadata.
                String eventId = jsonObject.getString("eventid");
                JSONObject jsonObjectEvent = jsonObject.optJSONObject("event");
                //get call sign for channel id, if available
                String channelId = jsonObjectEvent != null ? jsonObjectEvent.getString("def_callsign") : "";

                // upid is null when absent, so the beacon event id is used in that case.
                String upid = jsonObject.optString("upid", null);

                //construct the event key params
                String originalEventKey = upid == null ? "beacon" : "upid";
                // Example: with upid "X" the params become event_type upid and event_id X; without
                // upid they are event_type beacon and the eventid value.
                String originalEventKeyValue = upid == null ? eventId : upid;
                programParams.put("event_type", originalEventKey);
                programParams.put("event_id", originalEventKeyValue);
                programParams.put("channel_id", channelId);
                cloudAnalytics.setProgramMetadata(programParams);
            } catch (JSONException | NullPointerException e) {
                //the json string may not be there and JSONObject may not be valid
                Logger.logError("CVAManager", "Can't get metadata for Live");
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onAdEvent(PlayerEvents.AdEvent2 event, Bundle data)
    {
        if (event== PlayerEvents.AdEvent2.EVENT_SEEK_STARTED){
            cloudAnalytics.onSeekStarted();
        }else if(event== PlayerEvents.AdEvent2.EVENT_AD_25_PERCENT){
            cloudAnalytics.onAd25Percent();
        }else if(event== PlayerEvents.AdEvent2.EVENT_AD_50_PERCENT){
            cloudAnalytics.onAd50Percent();
        }else if(event== PlayerEvents.AdEvent2.EVENT_AD_75_PERCENT){
            cloudAnalytics.onAd75Percent();
        }else if(event== PlayerEvents.AdEvent2.EVENT_AD_COMPLETE){
            synchronized (CloudVideoAnalytics.this) {
                // Reports completion at most once per ad, even if STREAMINFO_CONTENT_STARTED
                // already closed it.
                if (adPlaying) {
                    cloudAnalytics.onAdComplete();
                    adPlaying = false;
                }
            }
            // Clearing this means the next buffering event after the ad is dropped rather than
            // reported.
            adPending = false;
        }

        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent event, Bundle data)
    {
        if(	event == PlaybackEvent.VIDEO_STARTED){
            synchronized (CloudVideoAnalytics.this) {
                if (!contentStarted) {
                    cloudAnalytics.onVideoStarted();
                    contentStarted = true;
                }
            }
        }else if(	event == PlaybackEvent.VIDEO_BUFFERING_STARTED) {
            if (!contentStarted) {
                return false;
            }

            // The first buffering after adPending was cleared only re-arms reporting. For example,
            // after EVENT_AD_COMPLETE the first buffering is ignored and the second calls
            // onBufferingStarted.
            if (!adPending) {
                adPending = true;
                return false;
            }

            cloudAnalytics.onBufferingStarted();
        } else if (event == PlaybackEvent.VIDEO_PLAYHEAD) {
            Boolean isAd = data.getBoolean("curIsAd");
            //skip playhead updates while an ad is playing
            if(adPlaying || isAd) return false;

            // Both curIsAd and isAd must be false. Milliseconds become whole seconds, e.g. ts
            // 65,900 gives 65, and live streams report duration 0.
            if(!data.getBoolean("isAd") && isVod) {
                long duration = data.getLong("duration")/1000;
                long playheadPosition = data.getLong("ts") / 1000;
                cloudAnalytics.trackPlayhead(playheadPosition, duration);
            }else if (!data.getBoolean("isAd") && !isVod){
                long playheadPosition = data.getLong("ts") / 1000;
                cloudAnalytics.trackPlayhead(playheadPosition, 0);
            }
        } else if (event == PlaybackEvent.STREAMINFO_ADPOD_STARTED) {

            String type = data.getString("type")  ;
            // pod_name and ad_id stay in adParams across ads until overwritten, so each
            // onAdStarted sends the latest pod type seen.
            adParams.put("pod_name", type);
        } else if (event == PlaybackEvent.STREAMINFO_AD_STARTED) {
            synchronized (CloudVideoAnalytics.this) {
                if (!contentStarted) {
                    cloudAnalytics.onVideoStarted();
                    contentStarted = true;
                }
            }

            String id = data.getString("adID")  ;
            adParams.put("ad_id", id);
            // Setting adPending here means buffering right after the ad starts is reported as a
            // rebuffer.
            adPending = true;
            cloudAnalytics.onAdStarted(adParams);
            adPlaying = true;
        } else if (event == PlaybackEvent.VIDEO_PLAYBACK_ERROR) {
            cloudAnalytics.onVideoError();
        }
        else if (event == PlaybackEvent.VIDEO_BITRATE_CHANGED) {
            // A missing bitrate is sent as "0".
            String bitrate = String.valueOf(data.getInt("bitrate", 0)) ;
            cloudAnalytics.setBitrate(bitrate);
        }
        else if (event == PlaybackEvent.VIDEO_PAUSED) {
            cloudAnalytics.onPaused();
        }
        else if (event == PlaybackEvent.VIDEO_RESUMED) {
            cloudAnalytics.onResumed();
        }
        else if (event == PlaybackEvent.VIDEO_ENDED) {
            // A VIDEO_PLAYLIST_COMPLETED arriving within these 500 ms sets playlistDone before
            // flushAndEnd runs, which then skips onVideoEnded.
            mainHandler.postDelayed(endRunnable,500);
        }
        else if (event == PlaybackEvent.VIDEO_PLAYLIST_COMPLETED) {
            synchronized (CloudVideoAnalytics.this) {
                cloudAnalytics.onPlaylistCompleted();
                playlistDone = true;
            }
        } else if (event == PlaybackEvent.STREAMINFO_CONTENT_STARTED) {
            synchronized (CloudVideoAnalytics.this) {
                if (!contentStarted) {
                    cloudAnalytics.onVideoStarted();
                    contentStarted = true;
                }
                if (adPlaying) {
                    //it's possible we don't get the ad complete event
                    cloudAnalytics.onAdComplete();
                    adPlaying = false;
                }

                // Content metadata is sent at each content start, including after every ad break.
                cloudAnalytics.setContentMetadata(mediaParams);
            }
            // Arms rebuffer reporting for the content that follows.
            adPending = true;
        }

        return false;
    }
}
