package com.jalvilix.androidsdk.api.v2;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixException;
import com.jalvilix.androidsdk.integration.EventListener;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.MiscUtils;
import com.jalvilix.androidsdk.util.Tuple;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Jalvilix API SDK V2
 *
 *  JalvilixApiV2 is a facade used to request data from the jalvilix server, which includes Video MetaData
 *  and Authorization.
 *
 */
public class JalvilixApiV2 implements PlayerEvents.CommandListener, EventListener {
    private static final String TAG = JalvilixApiV2.class.getSimpleName();

    /**
     *  Prefix of a tracking id.
     */
    private static String trackingPrefix = "a";

    /**
     * Shared static state. The static fetch methods use postData without a null check, so create
     * must succeed before any of them is called.
     */
    private static String trackingId;
    private static int timeOffset;
    private static JalvilixPost postData;

    /**
     * The state below is static, so each new instance replaces the post data, clears the tracking
     * id and resets the offset for every caller.
     */
    private JalvilixApiV2(Context context) {
        try {
            postData = new JalvilixPost(context);
        } catch (Exception e) {
            throw new JalvilixException("Unable to initialize JalvilixApiV2: " + e.getMessage());
        }
        timeOffset = 1;
        // An empty string tells getTrackingId to generate a new id.
        trackingId = new String();
    }

    /**
     *  Create JalvilixApiV2 instance.
     *
     *  If the function fails to create the JalvilixApiV2 instance, the failure message will be
     *  shown in the log.
     *
     * @param context Application Context
     * @return         JalvilixApiV2
     */
    public static JalvilixApiV2 create(Context context) {
        // Construction failures are logged rather than thrown, so callers must check for null.
        try{
            return new JalvilixApiV2(context);
        } catch(JalvilixException jalvilixException){
            Logger.logError(TAG, "Error while creating 'Jalvilix Api(v2)' object");
        }
        return null;
    }

    /**
     *  Checks if the user is authorized to access Jalvilix's player.
     *
     *
     * @return  Pair: <true, meta-data> if authorized, <false, null> if unauthorized.
     */
    public static Tuple<Boolean, String> checkTveAuthorization() {
        // Synchronize server time (if needed)
        if(!postData.hasTokenOffset()) {
            syncServerTime();
        }

        String tveUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.tve.toString()).replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        tveUrl = tveUrl + "&anvtrid=" + getTrackingId(); // for clarity we use a seperate call to get tracking-id, in case its generated on the first call

        // Before any request we need to make sure Card Manager(Adobe Pass), if available, updates its keys
        String mvpd = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId);
        if(mvpd != null) {
            try {
                JalvilixApiV2.setAuthParam(JalvilixPost.UserField.MVPD, mvpd);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // The post is serialized after the MVPD update above, so the MVPD just read goes out in
        // this request.
        String postJson = postData.toString();
        String json = HttpUtil.postWithContentType(tveUrl, postJson, "application/json; charset=utf-8");
        // A null response means the HTTP call failed. That case returns a null payload, unlike a
        // parse failure, which returns an error text.
        if(json==null) {
            return new Tuple<>(false, null);
        }

        boolean fResponse = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            try {
                JSONObject jsonUser = jsonObject.getJSONObject("user");
                fResponse = jsonUser.getBoolean("tve-authorized");
            } catch (Exception ignore) {}
            return new Tuple<>(fResponse, jsonObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
            return new Tuple<>(false, "Unable to parse response: " + e.getMessage());
        }
    }

    public static String fetchEventMetadata(boolean byMcpEvent, String eventId, String channelKey) {
        // Synchronize server time (if needed)
        if(!postData.hasTokenOffset()) {
            syncServerTime();
        }

        // These values are written to the shared post and stay there for later requests until they
        // are overwritten.
        postData.setContentValue(JalvilixPost.ContentField.mcp_channel_id, channelKey);
        if(byMcpEvent) {
            postData.setContentValue(JalvilixPost.ContentField.mcp_event_id, eventId + ""); // we have to make sure this is a string
        } else {
            postData.setContentValue(JalvilixPost.ContentField.mcp_upid, eventId + ""); // we have to make sure this is a string
        }

        String serverUrl = null;
        if(byMcpEvent) {
            serverUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.event_metadata_by_mcpeventid.toString());
            if(serverUrl == null || serverUrl.isEmpty()) {
                Logger.logError(TAG, "Unable to fetch metadata from event_metadata_by_mcpeventid API, URI is not set!");
                return null;
            }
            // The event id is inserted into the URL as-is, without URL encoding.
            serverUrl = serverUrl.replace("{{MCP_EVENT_ID}}", "" + eventId);
        } else {
            serverUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.event_metadata_by_upid.toString());
            if(serverUrl == null || serverUrl.isEmpty()) {
                Logger.logError(TAG, "Unable to fetch metadata from event_metadata_by_upid API, URI is not set!");
                return null;
            }
            serverUrl = serverUrl.replace("{{UPID}}", "" + eventId);
        }
        serverUrl = serverUrl.replace("{{ANVACK}}",      JalvilixConfig.getInstance().anvack);
        serverUrl = serverUrl + "&anvtrid=" + getTrackingId(); // for clarity we use a separate call to get tracking-id, in case its generated on the second call

        // Fetch json
        String postJson = postData.toString();
        String json = HttpUtil.postWithContentType(serverUrl, postJson, "application/json; charset=utf-8");
        return json;
    }

    public static JSONObject fetchVideo(String videoId, String anvstk2, String palNonce, PlaybackOptions playbackOpts) {
        // Synchronize server time (if needed)
        if(!postData.hasTokenOffset()) {
            syncServerTime();
        }
        return fetchVideoWithPost(videoId, anvstk2, palNonce, postData, playbackOpts);
    }

    public static JSONObject fetchVideoWithPost(String videoId, String anvstk2, String palNonce, JSONObject post, PlaybackOptions playbackOpts) {
        // Update the server with the publisher details
        String serverUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.video.toString()).replace("{{VIDEO_ID}}", videoId);
        serverUrl = serverUrl.replace("{{ANVACK}}",      JalvilixConfig.getInstance().anvack);
        serverUrl = serverUrl + "&anvtrid=" + getTrackingId(); // for clarity we use a seperate call to get tracking-id, in case its generated on the second call

        // We must fetch using this rtyp :(
        serverUrl += "&rtyp=fp";

        // Update post with video requested
        try {
            // These setters always write to the shared static post, even when a different post
            // object was passed in. The passed post only gets PAL and event values when it is an
            // JalvilixPost.
            JalvilixApiV2.setPostParam(JalvilixPost.ContentField.mcp_video_id, videoId);
        } catch(Exception e) {
            Logger.logError(TAG, "Unable to modify post user object.");
            return null;
        }

        if(anvstk2 != null && anvstk2.length() > 0) {
            try {
                JalvilixApiV2.setApiParam("anvstk2", anvstk2);
            } catch(Exception e) {
                Logger.logError(TAG, "Unable to modify post API object.");
                return null;
            }
        }

        // Before any request we need to make sure Card Manager(Adobe Pass), if available, updates its keys
        String mvpd = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId);
        if(mvpd != null) {
            try {
                JalvilixApiV2.setAuthParam(JalvilixPost.UserField.MVPD, mvpd);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // Before any request we need to make sure Card Manager(Adobe Pass), if available, updates its keys
        String short_token = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdToken);
        if(short_token != null) {
            try {
                JalvilixApiV2.setAuthParam(JalvilixPost.UserField.SHORT_TOKEN, short_token);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, "Unable to update Adobe Pass short token with custom value.");
            }
        }

        if (post instanceof JalvilixPost && (palNonce != null)) {
            ((JalvilixPost)post).setPalNonce(palNonce);
        }

        // playbackOpts and its config must be non-null here. A null value throws before the
        // request is made.
        if (post instanceof JalvilixPost && !playbackOpts.videoInfo.startFromEventId.isEmpty()) {
            ((JalvilixPost)post).setEvent(playbackOpts.videoInfo.startFromEventId);
        }

        // Fetch json
        String postJson = post.toString();
        return postJson(serverUrl, postJson);
    }

    public static JSONObject fetchPlan(JSONObject videoConfig, String anvstk2) {
        // Synchronize server time (if needed)
        if(!postData.hasTokenOffset()) {
            syncServerTime();
        }

        // Let's create post data
        String url = videoConfig.optString("url", null);
        if (url==null) {
            Logger.logError(TAG, "'url' in video info cannot be null.");
            return null;
        }
        // url, video_format and isVod are removed from the caller's object because the loop below
        // copies every key that is left. This means the caller's videoConfig is changed. isClip is
        // not removed, so it is also copied into content.
        videoConfig.remove("url");

        try {
            new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Invalid URL");
            return null;
        }

        String xurl = url;
        String format = videoConfig.optString("video_format", null);
        if (format == null){
            Logger.logError(TAG, "'video_format' in video info cannot be null.");
            return null;
        }
        videoConfig.remove("video_format");

        Boolean isVOD = videoConfig.optBoolean("isVod", false);
        Boolean isClip = videoConfig.optBoolean(("isClip"), false);
        // Non-VOD maps to "2", VOD clip to "1", other VOD to "0". isClip only matters when isVod
        // is true.
        String type = (isVOD)?(isClip)?"1":"0":"2";
        videoConfig.remove("isVod");

        // Works on a copy so the plan fields and the anvstk2 changes do not leak into the shared
        // post.
        JSONObject postData = copyPostData();
        if (postData == null) {
            Logger.logError(TAG, "Internal error while creating post data.");
            return null;
        }

        try {
            // Update post with video requested
            JSONObject contentObj = postData.getJSONObject("content");
            // Override url (xurl)
            if (contentObj == null) {
                Logger.logError(TAG, "Internal error while creating post data.");
                return null;
            }
            contentObj.put("xurl", xurl);
            contentObj.put("video_format", format);
            contentObj.put("video_type", type);

            // Copy the remaining video config entries into the content
            Iterator<String> videoConfigKeys = videoConfig.keys();
            while(videoConfigKeys.hasNext()) {
                String key = videoConfigKeys.next();
                // This runs after xurl, video_format and video_type are set, so any key with the
                // same name in videoConfig overwrites them.
                contentObj.put(key, videoConfig.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Internal error while creating post data.");
            return null;
        }

        // Update the server with the publisher details
        String serverUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.video.toString()).replace("{{VIDEO_ID}}", "xurl");
        serverUrl = serverUrl.replace("{{ANVACK}}",      JalvilixConfig.getInstance().anvack);
        serverUrl = serverUrl + "&anvtrid=" + getTrackingId(); // for clarity we use a seperate call to get tracking-id, in case its generated on the second call

        // We must fetch using this rtyp :(
        serverUrl += "&rtyp=plan";

        if(anvstk2 != null && anvstk2.length() > 0) {
            try {
                JSONObject apiObj = postData.getJSONObject("api");
                apiObj.put("anvstk2", anvstk2);
                // Replace the request signature fields with anvstk2
                apiObj.remove("anvrid");
                apiObj.remove("anvts");
                apiObj.remove("anvstk");
            } catch(JSONException e) {
                e.printStackTrace();
                Logger.logError(TAG, "Internal error while creating post data.");
                return null;
            }
        }

        // Fetch json
        String postJson = postData.toString();
        return postJson(serverUrl, postJson);
    }

    public static void setAuthParam(JalvilixPost.UserField key, String value) { postData.setUserValue(key, value); }

    public static void setPostParam(JalvilixPost.ContentField key, String value) {
        postData.setContentValue(key, value);
    }

    public static void setApiParam(String key, String value) {
        postData.setApiValue(key, value);
    }

    public static String fetchSecKey(String keyref) {
        // Synchronize server time (if needed)
        if(!postData.hasTokenOffset()) {
            syncServerTime();
        }

        // Make sure we get the url
        String serverUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.seckey.toString());
        if(serverUrl == null || serverUrl.isEmpty()) {
            Logger.logError(TAG, "Unable to get sec key. Server url is not set!");
            return null;
        }
        try {
            // If encoding fails, the placeholder stays in the URL and the request still goes out.
            // A null keyref throws from URLEncoder.encode.
            serverUrl = serverUrl.replace("{{KEYREF}}", URLEncoder.encode(keyref, "UTF-8"));
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        serverUrl = serverUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        serverUrl = serverUrl + "&anvtrid=" + getTrackingId(); // for clarity we use a seperate call to get tracking-id, in case its generated on the second call

        // Fetch json
        String postJson = postData.toString();
        String json = HttpUtil.postWithContentType(serverUrl, postJson, "application/json; charset=utf-8");
        return json;
    }

    private static JSONObject copyPostData() {
        if (postData != null) {
            // The copy is a deep copy made by serializing and parsing again, so nested objects are
            // not shared with postData.
            try{
                return new JSONObject(postData.toString());
            } catch (JSONException e) { }
        }
        else {
            Logger.logError(TAG, "Post object is null???");
            return null;
        }
        Logger.logError(TAG, "Post object could not be copied. Has failed");
        return null;
    }

    private static JSONObject postJson(String serverUrl, String postJson) {
        String json = HttpUtil.postWithContentType(serverUrl, postJson, "application/json; charset=utf-8");
        if(json==null) return null;
        // If the response is wrapped in a callback, strip it by removing the parentheses
        if(json.startsWith("jalvilixVideoJSONLoaded(")) {
            int p1 = json.indexOf('(');
            int p2 = json.lastIndexOf(')');
            json = json.substring(p1+1, p2);
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject;
        } catch(JSONException e) {
            // A body that is not valid JSON gives null, the same result as a failed request.
            return null;
        }
    }

    private static String getTrackingId() {
        // The id is built once per process and cached in a static field, so every request in the
        // session carries the same anvtrid.
        if(trackingId.length() > 0) return trackingId; // return cached tracking-id

        String buildId = "5ca7d2e93c70b5c1ba117a1b34951902e2d9ba50";
        // Keeps only the last 7 characters of the build id. The id is then prefix + 7 characters +
        // 24 random characters, 32 in total with the one-letter prefix.
        String suffix = (buildId.length() > 7) ? buildId.substring(buildId.length() - 7) : buildId;
        String middle = MiscUtils.randomAlphanumeric(24);
        trackingId = trackingPrefix + suffix + middle;
        return trackingId;
    }

    private static void syncServerTime() {
        // Reset before any request, so a failed sync never keeps an offset from an earlier call.
        timeOffset = 1;

        // Make sure we can get a sync request url
        String serverUrl = JalvilixConfig.getInstance().apiConfig.getStringByKey(JalvilixConfig.ChromecastParam.time.toString());
        if(serverUrl == null) {
            Logger.logError(TAG, "Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }

        String anvackUsed = JalvilixConfig.getInstance().anvack;
        String url = serverUrl.replace("{{ANVACK}}", anvackUsed) + "&anvtrid=" + getTrackingId();

        // Request the timestamp from the server
        String json = HttpUtil.fetchText(url, 3);
        if (json == null) {
            Logger.logError(TAG, "Unable to synchronized time with the sync-api, unable to connect.");
            return;
        }

        // Parse json and sync the time
        try {
            JSONObject syncObject = new JSONObject(json);
            String stringTimestamp = syncObject.getString("server_time");
            // A server_time that is not an integer throws NumberFormatException here; it is
            // handled like a JSON parse failure below.
            int serverTimestamp = Integer.parseInt(stringTimestamp);
            int localTimestamp = (int)(System.currentTimeMillis() / 1000);
            // Offset in seconds added to local time. Example: server 1000050, local 1000000, so
            // offset 50. If the request or parsing fails, the offset stays at 1.
            timeOffset = serverTimestamp -  localTimestamp;
        } catch (JSONException | NumberFormatException e) {
            Logger.logError(TAG, "Unable to synchronized time with the sync-api, unable parse response.");
        }
        // Runs after a failed parse too, so the post then holds the fallback offset of 1 and
        // hasTokenOffset may stop callers from syncing again. When the url is null or the fetch
        // fails, the method returns before this line and no offset is set.
        postData.setTokenOffset(timeOffset);
    }

    @Override
    public boolean onEvent(PlayerEvent playerEvent, String message, Bundle data) {
        return false;
    }

    @Override
    public boolean handleEvent(PlayerEvents.AdEvent2 cmd, Bundle data) {
        // Every path returns false so the next listeners still receive the command. Only
        // updateAdobeParameters with an error message changes state.
        if(cmd == PlayerEvents.AdEvent2.HANDLE_CONFIG_COMMAND) {
            String command = data.getString("command");
            if(command == null) {
                return false; // pass on to next listener
            }

            if(command.equalsIgnoreCase("updateAdobeParameters")) {
                Bundle params = data.getBundle("commandExtra");
                if(params == null) {
                    return false; // pass on to next listener
                }

                // Update the error message param
                String err = params.getString(JalvilixPost.UserField.ERR_MSG.toString());
                if(err != null) {
                    // Stored on the shared post and sent with every later request until it is
                    // replaced.
                    setAuthParam(JalvilixPost.UserField.ERR_MSG, err);
                }
            }
        }

        return false;// pass on to next listener
    }
}
