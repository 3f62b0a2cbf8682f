/*
 * A process-wide wrapper around one CVASession. create stores the Android context in
 * AnalyticsContext and returns the shared instance. Its session is built from the tracker id,
 * endpoint and bundle identifier passed on the first call only. Every other method forwards one
 * playback, ad or user event to that session, turning Object-valued metadata maps into string maps
 * through ParamMapper first. stop resets the session but keeps the instance, so later calls keep
 * using the same session object.
 */
package com.jalvilix.androidsdk.tracking.cloud;

import android.content.Context;

import com.jalvilix.androidsdk.tracking.cloud.AnalyticsContext;
import com.jalvilix.androidsdk.session.CVASession;
import com.jalvilix.androidsdk.tracking.cloud.ParamMapper;

import java.util.HashMap;

public class CloudAnalyticsClient {

    //sdk version related
    private static final String VERSION = "v1.a.0.3";
    private CVASession session;


    //singleton
    private static CloudAnalyticsClient instance = null;

    /**
     * AnalyticsContext.context is overwritten on every call, even when the instance already exists
     * and these arguments go unused.
     */
    public static CloudAnalyticsClient create(Context context, String trackerId, String endpoint, String bundleIdentifier) {
        AnalyticsContext.context = context;
        return getInstance(trackerId, endpoint, bundleIdentifier);
    }

    /**
     * The arguments count only when no instance exists yet. Later calls with other values get the
     * first client back unchanged.
     */
    public static CloudAnalyticsClient getInstance(String trackerId, String endpoint, String bundleIdentifier) {
        if (instance == null){
            instance = new CloudAnalyticsClient(trackerId, endpoint, bundleIdentifier);
        }
        return instance;
    }

    private CloudAnalyticsClient(String trackerId, String endpoint, String bundleIdentifier){

        session = new CVASession(trackerId, endpoint, bundleIdentifier);
    }

    public String getVersion(){
        return VERSION;
    }

    public void trackPlayhead(long position, long duration){
        session.updateProgress(position, duration);
    }

    public void setBitrate(String bitrate){
        session.setBitrate(bitrate);
    }



    //-----------------------------------------------------------------------------------------------
    // Analytics library event api
    //-----------------------------------------------------------------------------------------------
    public void setLocation(String latitude, String longitude){
        // Latitude and longitude reach the session as the raw strings given.
        session.setMetadata(latitude, longitude);
    }

    public void setVideoMetadata(HashMap<String, Object> videoMetadata){

        // Values are converted to strings before the session sees them.
        HashMap<String, String> params = ParamMapper.toStringMap(videoMetadata);

        session.sendContentMetadata(params);
    }



    //play related ---------------------------------------------------------------------------------
    public void onSdkReady(){
        session.playerLoaded();
    }

    /**
     * Unlike setVideoMetadata, this hands the converted map to contentStart rather than
     * sendContentMetadata.
     */
    public void setContentMetadata(HashMap<String, Object> videoMetadata){

        HashMap<String, String> params = ParamMapper.toStringMap(videoMetadata);

        session.contentStart(params);
    }

    public void onVideoLoadStarted(){
        session.markStartTime();
    }

    public void onVideoStarted(){
        session.videoStart();
    }



    /**
     * Uses the same map conversion as the metadata setters, then calls adStart.
     */
    public void onAdStarted(HashMap<String, Object> adMetadata){

        HashMap<String, String> params = ParamMapper.toStringMap(adMetadata);

        session.adStart(params);
    }

    public void setProgramMetadata(HashMap<String, Object> programMetadata){

        HashMap<String, String> params = ParamMapper.toStringMap(programMetadata);

        session.programChanged(params);
    }

    public void onVideoError(){
        session.playFail();
    }

    public void onBufferingStarted(){
        session.rebuffer();
    }

    public void onPlaylistCompleted(){
        session.videoComplete();
    }


    //ad events related ----------------------------------------------------------------------------
    public void onAd25Percent(){
        session.adFirstQuarter();
    }

    public void onAd50Percent(){
        session.adSecondQuarter();
    }

    public void onAd75Percent(){
        session.adThirdQuarter();
    }

    public void onAdComplete(){
        session.adComplete();
    }




    //user events -----------------------------------------------------------------------------------
    public void onPaused(){
        session.interactionVideoPause();
    }

    public void onVideoEnded(){
        session.interactionVideoStop();
    }


    public void onResumed(){
        session.interactionVideoPlay();
    }

    public void onSeekStarted(){
        session.interactionVideoSeek();
    }


    //stop the tracking ----------------------------------------------------------------------------
    public void stop(){
        // Only the session is reset, so a later play through this client reuses the same instance
        // and session.
        session.reset();
    }



}
