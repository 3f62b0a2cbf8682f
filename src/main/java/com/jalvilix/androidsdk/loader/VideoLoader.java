/*
 * Turns a video description into the ad and content items to play, from one of three sources: a
 * direct URL given as JSON, a JSON plan resolved through the backend, or a video id fetched from
 * the backend. Direct loads build the content Playable themselves. The other two paths share
 * buildPlayback, which checks for backend exceptions, picks one stream from published_urls, adds
 * failover, caption, seek and license data, and publishes VIDEO_LOAD_SUCCESS. On success each path
 * returns a Tuple whose list holds the ad Playables from buildAdList followed by the content
 * Playable, which is also the Tuple's second element. Failures publish VIDEO_LOAD_FAILURE through
 * reportErrorOfType or AUTHZ_ERROR through sendAuthzError, and most of them return null;
 * authorization flags and ad settings are read from the JalvilixConfig singleton.
 */
package com.jalvilix.androidsdk.loader;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.api.v2.JalvilixApiV2;
import com.jalvilix.androidsdk.api.v2.JalvilixPost;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.AuthzError;
import com.jalvilix.androidsdk.integration.ErrorType;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.VastPlaylistLoader;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.StringUtil;
import com.jalvilix.androidsdk.util.TimeTracker;
import com.jalvilix.androidsdk.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one constant, so it keeps no state of its own; shared values live
 * in the JalvilixConfig singleton and in the PlaybackOptions passed in, which buildPlayback may
 * change.
 */
public class VideoLoader {

    /**
     * Tag passed to every Logger call in this class.
     */
    private final static String logTag =  "";

    //. loadDirectUrl:
    public static Tuple<ArrayList<Playable>, Playable> loadDirectUrl(String videoJson, PlaybackOptions playbackOptions) {
        // These defaults hold when a key is missing or parsing stops early: VOD, duration 0, and
        // empty upload id and title.
        String url = null;
        String format     = null;
        String uploadId   = "";
        String defTitle   = "";
        String licenseUrl = null;
        boolean isVod     = true;
        int duration      = 0;
        JSONObject jVideo = null;
        try {
            // A JSONException ends parsing at the failing key, so every later field keeps its
            // default. A missing url makes getString throw, which leaves url null, and that is
            // reported below.
            JSONObject o  = new JSONObject(videoJson);
            url = o.getString("url");
            // When the JSON has no license_url, the license URL from the configured ad settings is
            // used instead.
            licenseUrl = o.optString("license_url", JalvilixConfig.getInstance().adSettings.licenseUrl);
            isVod = o.getBoolean("");
            format = "";

            if (o.getString("video_format") != null) {
                if (o.getString("video_format").equalsIgnoreCase("")) {
                    format = "";
                } else if(!o.getString("video_format").equalsIgnoreCase("")){
                    if (o.getString("video_format").equalsIgnoreCase("")) {
                        format = "";
                    } else {
                        // An unaccepted format is only reported as a developer error; loading goes
                        // on with format left as it was set before these checks.
                        reportError(ErrorType.DEVELOPER.getCode(), "Illegal format provided to SDK. Format :: " + o.getString("video_format"));
                    }
                }
            } else {
                reportError(ErrorType.DEVELOPER.getCode(), "No format provided to SDK.Format is required.");
            }

            if (o.has("def_title")) {
                defTitle = o.getString("def_title");
            }
            if (o.has("upload_id")) {
                uploadId = o.getString("upload_id");
            }
            // The nested videoJson object gets video_type 1 for VOD and 2 for live, the same
            // coding buildPlayback reads, and is then sent in the success bundle.
            if (o.has("videoJson")) {
                jVideo = o.getJSONObject("videoJson");
                jVideo.put("video_type", isVod ? 1 : 2);
            }
            if (o.has("duration")) {
                duration = o.optInt("duration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rejects a URL that is missing or shorter than five characters, for example a
        // three-character value; the failure event goes out and no ads are loaded.
        if (url == null || url.length() < 5) {
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find / Malformed play URL");
            return null;
        }

        ArrayList<Playable> items = new ArrayList<>();
        Playable playable = Playable.create(url, format, isVod, playbackOptions);

        if (playable == null) {
            Logger.logError(logTag, "Couldn't create playable with the provided URL : " + url);
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find URL create playable. " + url);
            return null;
        }

        // Unlike buildPlayback, the license header is attached only when a non-empty license URL
        // is known.
        if (licenseUrl != null && !licenseUrl.isEmpty()) {
            playable.setHeaders(new Tuple<>(JalvilixConfig.getInstance().adSettings.licenseHeaderKey, licenseUrl));
        }

        // seekTo is stored in milliseconds, so a start of 90 seconds becomes 90000.
        playable.getExtras().putLong("seekTo", playbackOptions.videoInfo.startFromInSec * 1000);
        playable.getExtras().putString("seekToEventId", playbackOptions.videoInfo.startFromEventId);
        playable.getExtras().putString("", url);
        playable.getExtras().putString("upload_id", uploadId);
        playable.getExtras().putString("def_title", defTitle);
        playable.getExtras().putString("", url);

        // The success bundle repeats the extras and adds the resolved first URL; the nested
        // videoJson is added only when it was present.
        Bundle bundle = new Bundle();
        bundle.putString("playURL", playable.getUrl(0).toString());
        bundle.putString("", url);
        bundle.putString("upload_id", uploadId);
        bundle.putString("def_title", defTitle);
        bundle.putLong("seekTo", playbackOptions.videoInfo.startFromInSec * 1000);
        bundle.putBoolean("", isVod);
        if (jVideo != null)
        bundle.putString("videoJson", jVideo.toString());
        bundle.putInt("duration", duration);
        SdkInfo.publishSdkEvent(PlayerEvent.VIDEO_LOAD_SUCCESS, "Direct URL play back start", bundle);

        // Ads are placed first so they come before the content. Passing null means only configured
        // preroll and VPAID ads are considered, never a VMAP from server data.
        items.addAll(buildAdList(playbackOptions, null));
        items.add(playable);
        return new Tuple<>(items, playable);
    }

    // loadFromJson:
    public static Tuple<ArrayList<Playable>, Playable> loadFromJson(String videoJsonString, boolean backup, PlaybackOptions playbackOptions, String overrideCfg) {
        // Resolves a caller-supplied JSON plan through JalvilixApiV2.fetchPlan and hands the
        // result to buildPlayback with an empty video id. A parse error or a null plan returns
        // null without publishing a failure event.
        JSONObject videoJson;
        try {
            videoJson = new JSONObject(videoJsonString);
            videoJson = JalvilixApiV2.fetchPlan(videoJson, overrideCfg);
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }

        if (videoJson == null) {
            Logger.logError(logTag, "Unable to load video. Network issue???");
            return null;
        }
        return buildPlayback(videoJson, "", backup, playbackOptions);
    }

    //. fetchVideo:
    public static Tuple<ArrayList<Playable>, Playable> fetchVideo(String video_id, boolean backup, PlaybackOptions playbackOptions, String capId, String configOverride) {
        //. Check whether the user is authorized to play the video
        if (!checkAuthorization()) {
            // A failed check returns null before any network call; any event about the refusal
            // comes from checkAuthorization and the methods it calls.
            return null;
        }

        //. Get video through MCP
        TimeTracker.start("JalvilixApiV2.getVideo");
        // TimeTracker.start and stop bracket the backend call under the same key, so the key must
        // match in both calls. A null response is passed on, and buildPlayback reports it as a
        // network failure.
        JSONObject videoJson = JalvilixApiV2.fetchVideo(video_id, capId, configOverride, playbackOptions);
        TimeTracker.stop("JalvilixApiV2.getVideo");

        return buildPlayback(videoJson, video_id, backup, playbackOptions);
    }

    /**
     * Turns the backend response o into the ad list plus the content Playable. It may overwrite
     * playbackOptions.videoInfo.startFromInSec when restart rights are present, so the caller's
     * options then carry the new start.
     */
    private static Tuple<ArrayList<Playable>, Playable> buildPlayback(JSONObject o, String video_id, boolean backup, PlaybackOptions playbackOptions) {
        if (o == null) {
            reportError(ErrorType.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
            return null;
        }

        // A backend exception always ends the load with null. Code 103 first publishes an
        // AUTHZ_ERROR carrying errorCode and then falls through to the generic report below, so
        // two events go out. Any other code is reported as BACKEND_ERROR with desc, else user_msg,
        // else a default message.
        if (o.has("exception")) {
            try {
                JSONObject p = o.getJSONObject("exception");
                if (p.has("code")) {
                    int code = p.getInt("code");

                    Bundle extra = new Bundle();
                    extra.putInt("errorCode", code);
                    if (code == 103) {
                        sendAuthzError("Tve AuthZ error", AuthzError.AUTHZ_TVE_GEO_ZIP, extra);
                    } else {
                        reportErrorOfType(code, p.optString("desc", p.optString("user_msg", "Video load error.")), ErrorType.BACKEND_ERROR);
                        return null;
                    }
                }

                // Reached for code 103 or when no code is given; a missing code is reported as
                // -999 with user_msg or a default text.
                int code = p.optInt("code", -999);
                String s = p.optString("user_msg", "Jalvilix entitlement error");
                reportError(code, s);
                return null;

            } catch (JSONException e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString("videojson", o.toString());
                reportError(ErrorType.DEVELOPER.getCode(), "Unable to find play URL");
                return null;
            }
        }


        if (o.has("user")) {
            Logger.logInfo(logTag, "User: " + o.optString("user"));
        }

        boolean isVod = true;
        // Only video_type 2 marks live; a missing value or any other value keeps VOD.
        if (o.has("video_type") && o.optInt("video_type") == 2) {
            isVod = false;
        }

        JSONArray urls = o.optJSONArray("published_urls");

        // A missing or empty published_urls array is a developer error.
        if (urls == null || urls.length() < 1) {
            Bundle bundle = new Bundle();
            bundle.putString("videojson", o.toString());
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find play URL");
            return null;
        }

        //. Get the most advanced stream
        String temparturl  = null;
        String backupurl   = null;
        String format      = null;
        String licenseUrl  = null;
        String updateUrl = null;
        String backUpdateUrl = null;

        JSONObject tempj;
        // Keeps the entry whose format Playable.compareStreamType ranks highest. While temparturl
        // is still null, the entry is taken without comparison, for example the first entry or one
        // after an entry lacking embed_url. The play, backup, license and update URLs are replaced
        // together, so they all come from the same entry. Entries that are not objects or that
        // lack format are skipped.
        for (int i = 0; i < urls.length(); i++) {
            tempj = urls.optJSONObject(i);
            if (tempj != null) {
                if (tempj.has("format")) {
                    String thisFormat = tempj.optString("format");
                    if (temparturl == null || Playable.compareStreamType(format, thisFormat) < 0) {
                        temparturl = tempj.optString("embed_url", null);
                        backupurl  = tempj.optString("backup_url", null);
                        licenseUrl = tempj.optString("license_url", JalvilixConfig.getInstance().adSettings.licenseUrl);
                        updateUrl  = tempj.optString("update_url", "");
                        backUpdateUrl = tempj.optString("backup_update_url", "");
                        format     = thisFormat;
                    }
                }
            }
        }

        //. Are we looking to prefer backup urls
        if (backup && backupurl != null) {
            // When backup is preferred, the primary and backup URLs trade places, so the former
            // primary becomes the failover added further down. Nothing is swapped when the chosen
            // entry has no backup_url.
            String t = temparturl;
            temparturl = backupurl;
            backupurl = t;
        }

        //. Choose starting url
        if (temparturl == null) {
            // Reached when the chosen entry has no embed_url and no swap supplied one.
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find play URL");
            return null;
        }

        String failOverChannel = null;
        if(o.has("failover_channel")){
            failOverChannel = o.optString("failover_channel", null);
            Logger.logDebug(logTag, "Got failover channel : " + failOverChannel);
        }

        //. adds restart rights begin time
        if (o.has("rstv")) {
            Logger.logDebug(logTag, "Restart Rights detected.");
            // Restart rights override the caller's start position in the shared playbackOptions,
            // so the seekTo values written below use rstv.begin.
            playbackOptions.videoInfo.startFromInSec = o.optJSONObject("rstv").optLong("begin");
        }

        //. Build special playUrl Data Object
        ArrayList<Playable> playableArrayList = new ArrayList<>();
        // If the chosen URL cannot make a Playable, the backup is tried instead. On success
        // backupurl is cleared so the same URL is not also added as its own failover.
        Playable playable = Playable.create(temparturl, format, isVod, playbackOptions);
        if (playable == null) {
            Logger.logError(logTag, "Malformed play url: " + temparturl);
            if (backupurl != null) {
                Logger.logDebug(logTag, "Trying backup url for playable: " + backupurl);
                playable = Playable.create(backupurl, format, isVod, playbackOptions);
                if (playable == null) {
                    reportError(ErrorType.DEVELOPER.getCode(), "Unable to find URL create playable. " + backupurl);
                    return null;
                } else {
                    backupurl = null;
                }
            }else {
                reportError(ErrorType.DEVELOPER.getCode(), "Unable to find URL create playable. " + temparturl);
                return null;
            }
        }

        // The playback id comes from backup_update_url whenever backup is requested, even if no
        // backup URL existed and no swap happened.
        playable.setPlaybackId(backup?backUpdateUrl:updateUrl);
        // The license header is set here whatever licenseUrl holds, unlike loadDirectUrl.
        playable.setHeaders(new Tuple<>(JalvilixConfig.getInstance().adSettings.licenseHeaderKey, licenseUrl));
        playable.getExtras().putString("mcpFailoverChannel", failOverChannel);

        // Only the first SMPTE-TT caption entry is used. A malformed entry is logged, and the loop
        // moves on to the next one.
        if(o.has("captions")){
            JSONArray caps = o.optJSONArray("captions");

            if (caps != null) {
                for (int i = 0; i < caps.length(); i++) {
                    try {
                        JSONObject obj = caps.getJSONObject(i);
                        String format1 = obj.optString("format");
                        if (format1 != null && format1.equalsIgnoreCase("SMPTE-TT")) {
                            playable.setPlayUrlTag(obj.getString("url"));
                            break;
                        }
                    } catch (JSONException e) {
                        Logger.logDebug(logTag, "Problem occurred during external caption flow.");
                    }
                }
            }
        }

        // Start position in milliseconds, taken after any restart-rights override above.
        playable.getExtras().putLong("seekTo", playbackOptions.videoInfo.startFromInSec * 1000);
        playable.getExtras().putString("seekToEventId", playbackOptions.videoInfo.startFromEventId);
        playable.getExtras().putString("", video_id);
        playable.getExtras().putString("upload_id", o.optString("upload_id", ""));
        playable.getExtras().putString("def_title", o.optString("def_title", ""));
        playable.getExtras().putString("", o.optString("", ""));

        // Registers the remaining backup URL so the Playable can fail over to it.
        if (backupurl != null) {
            Logger.logDebug(logTag, "Stream failover back url set to " + backupurl);
            playable.addBackupUrl(backupurl);
        }

        //. Fire load successful event
        Bundle bundle = new Bundle();
        // The Playable's first URL is reported as playURL, and isRetrying and isGoingToLive copy
        // playbackOptions.isReady() and isLoaded() as they stand.
        bundle.putString("playURL", playable.getUrl(0).toString());
        bundle.putString("", video_id);
        bundle.putString("ownerId", o.optString("owner_id"));
        bundle.putLong("seekTo", playbackOptions.videoInfo.startFromInSec * 1000);
        bundle.putString("videoJson", o.toString());
        bundle.putBoolean("isRetrying", playbackOptions.isReady());
        bundle.putBoolean("isGoingToLive", playbackOptions.isLoaded());
        SdkInfo.publishSdkEvent(PlayerEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", bundle);

        // For VOD the loaded URL, passed through StringUtil.truncate with a limit of 10000,
        // becomes the asset id; live Playables keep whatever assetId they had.
        String loadedUrl = playable.getUrl(0).toString();
        if (playable.isVod()) {
            playable.assetId = StringUtil.truncate(loadedUrl, 10000);
        }

        // The server data is passed to buildAdList so that a VMAP from the response's ad plugin
        // can take priority over configured ads.
        playableArrayList.addAll(buildAdList(playbackOptions, o));
        playableArrayList.add(playable);
        return new Tuple<>(playableArrayList, playable);
    }

    /**
     * Builds the preroll ad tag from config, rewrites its query and loads it through
     * VastPlaylistLoader. With no ad tag configured the result is an empty list, never null.
     */
    private static ArrayList<Playable> loadPrerollAds() {


        ArrayList<Playable> adPrerolls = new ArrayList<>();

        // The client-side adTagUrl value wins; the DFP prerollAdTag setting is used only when that
        // value is null or empty.
        String adTagUrl = JalvilixConfig.getInstance().dfpConfig.getClientSideValue(JalvilixConfig.CustomParam.adTagUrl);
        String customParams = "";
        if (adTagUrl == null || adTagUrl.equalsIgnoreCase("")) {
            adTagUrl = JalvilixConfig.getInstance().dfpConfig.getStringByKey(JalvilixConfig.DfpParam.prerollAdTag.toString());
        }
        if (adTagUrl != null && !adTagUrl.equalsIgnoreCase("")) {
            //. Cleanup/add query parameters
            Uri uri                  = Uri.parse(adTagUrl);
            Uri.Builder uriBuilder   = uri.buildUpon();
            // The query is cleared and rebuilt from the original Uri, so each parameter other than
            // correlator and cust_params is copied back as it was. For a repeated name only the
            // first value survives, because getQueryParameter returns one value.
            uriBuilder.clearQuery();
            HashMap<String, String> customParamsMap = new HashMap<>();
            for (String paramName : uri.getQueryParameterNames()) {
                String paramValue;
                if (paramName.equalsIgnoreCase("correlator")) {
                    // A fresh correlator between 100000 and 199999: Math.random() is below 1, so
                    // after the int cast the product gives 0 to 99999, and 100000 is added.
                    paramValue = "" + ((int) (Math.random() * 100000) + 100000);
                } else if (paramName.equalsIgnoreCase("cust_params")) {
                    // cust_params is not copied directly; it is split into a map, merged with
                    // config values and appended once after the loop.
                    paramValue = uri.getQueryParameter(paramName);
                    customParamsMap = parseCustomParams(paramValue);
                    continue;
                } else {
                    paramValue = uri.getQueryParameter(paramName);
                }
                uriBuilder.appendQueryParameter(paramName, paramValue);
            }

            try {
                // Config custom params form a JSON object whose non-empty values are added to the
                // map, overriding the same key from the tag. Strings of two characters or fewer,
                // such as an empty object, are skipped. A parse error loses only these config
                // values.
                String customParamsString = JalvilixConfig.getInstance().dfpConfig.getClientSideValue(JalvilixConfig.CustomParam.customParams);
                if (customParamsString != null && customParamsString.length() > 2) {
                    JSONObject jsonObject = new JSONObject(customParamsString);

                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {
                        String name = it.next();
                        String value = jsonObject.optString(name);
                        if (value != null && !value.isEmpty()) {
                            customParamsMap.put(name, value);
                        }
                    }

                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (!customParamsMap.isEmpty()) {
                String replacedValue;
                // Each value is passed through MacroManager, and pairs whose result is null or
                // empty are dropped. Example: tag cust_params a=1&b=2 with a config object mapping
                // b to 3 gives a=1&b=3, in HashMap order. The trailing ampersand is cut before the
                // whole string is appended as one cust_params value, which Uri.Builder encodes.
                for (String key : customParamsMap.keySet()) {
                    replacedValue = MacroManager.getInstance().replaceMacros(customParamsMap.get(key));
                    if (replacedValue != null && !replacedValue.isEmpty())
                        customParams += key + "=" + replacedValue + "&";
                }

                if (!customParams.isEmpty()) {
                    uriBuilder.appendQueryParameter("cust_params", customParams.substring(0, customParams.length() - 1));
                }
            }

            // The rebuilt tag URL is loaded as a VAST playlist, and a null result becomes an empty
            // list so callers can always addAll to it.
            adPrerolls = VastPlaylistLoader.load(uriBuilder.build().toString(), true);

            if (adPrerolls == null) {
                adPrerolls = new ArrayList<>();
            }
        }

        return adPrerolls;
    }

    /**
     * Chooses where ads come from. jsonObject is null for direct URLs. From backend data it may
     * carry an ad plugin whose clientSide is either an object holding adTagUrl, or a boolean that
     * turns off SDK ads when false.
     */
    private static ArrayList<Playable> buildAdList(PlaybackOptions playbackOptions, JSONObject jsonObject) {
        ArrayList<Playable> playableArrayList = new ArrayList<>();

        boolean useAds     = true;
        boolean useSdkVmap = true;
        String adsVMap = null;

        if (jsonObject != null && jsonObject.optJSONObject("plugins") != null) {
            JSONObject plugins = jsonObject.optJSONObject("plugins");
            JSONObject adJSON = plugins.optJSONObject("");
            if (adJSON != null) {
                if (adJSON.optJSONObject("clientSide") == null) {
                    useSdkVmap = adJSON.optBoolean("clientSide", true);
                } else {
                    adsVMap = adJSON.optJSONObject("clientSide").optString("adTagUrl");
                }
            }
        }

        // SDK ads need three things: the dfp plugin enabled, ads not disabled in the ad settings,
        // and no opt-out from the plugin data.
        useAds = (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.dfp)
                && !JalvilixConfig.getInstance().adSettings.disableAds
                && useSdkVmap);

        // A server VMAP URL takes priority and is used even when useAds is false; otherwise
        // preroll ads are loaded only when useAds holds.
        if (adsVMap != null && !adsVMap.isEmpty()) {
            playableArrayList = parsePlaylist(adsVMap);
        } else if (useAds) {
            playableArrayList = loadPrerollAds();
        }

        //. Load VPAID
        boolean useVPAID = (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.vpaid) && JalvilixConfig.getInstance().vpaidConfig.getStringByKey(JalvilixConfig.UrlParam.adUrl.toString()) != null);
        // VPAID ads are appended after any preroll or VMAP ads whenever the vpaid plugin is
        // enabled and an ad URL is configured, independent of useAds.
        if (useVPAID) {
            playableArrayList.addAll(loadAdUrlPlaylist());
        }

        // Every ad gets the same playbackOptions as the content.
        for (Playable p : playableArrayList) {
            p.setConfig(playbackOptions);
        }

        return playableArrayList;
    }

    /**
     * Reports with type GENERIC, which reportErrorOfType may then narrow from the code.
     */
    private static void reportError(int errorCode, String message) {
        reportErrorOfType(errorCode, message, ErrorType.GENERIC);
    }


    /**
     * Publishes VIDEO_LOAD_FAILURE with the message, the errorType code and errorCode. A code
     * equal to NETWORK_FAILURE's or DEVELOPER's own code forces that type. Otherwise a GENERIC
     * type is narrowed by the code lists: for example 346 becomes JALVILIX_CHANNEL_RESTRICTION and
     * 381 becomes JALVILIX_DEVICE_RESTRICTION. A non-GENERIC type passed in, such as
     * BACKEND_ERROR, skips the lists.
     */
    private static void reportErrorOfType(int errorCode, String message, ErrorType errorType) {
        // A null message becomes empty, so the bundle and the event never carry null.
        if (message == null) {
            message = "";
        }
        int[] channelErrors = {342, 346, 356};
        int[] geoZipErrors = {};
        int[] homeZipErrors = {};
        int[] mvpdErrors = {};
        int[] deviceErrors = {380, 381};

        if (errorCode == ErrorType.NETWORK_FAILURE.getCode()) {
            errorType = ErrorType.NETWORK_FAILURE;
        } else if (errorCode == ErrorType.DEVELOPER.getCode()) {
            errorType = ErrorType.DEVELOPER;
        }

        if (errorType == ErrorType.GENERIC) {
            // The loop bounds 3 here and 2 below are the lengths of channelErrors and
            // deviceErrors, so adding a code to either list needs its bound changed too.
            for (int i = 0; i < 3; i++) {
                if (channelErrors[i] == errorCode){
                    errorType = ErrorType.JALVILIX_CHANNEL_RESTRICTION;
                }
            }
        }
        if (errorType == ErrorType.GENERIC) {
            for (int i = 0; i < geoZipErrors.length; i++) {
                if (geoZipErrors[i] == errorCode){
                    errorType = ErrorType.JALVILIX_GEOZIP_RESTRICTION;
                }
            }
        }
        if (errorType == ErrorType.GENERIC) {
            for (int i = 0; i < homeZipErrors.length; i++) {
                if (homeZipErrors[i] == errorCode){
                    errorType = ErrorType.JALVILIX_HOMEZIP_RESTRICTION;
                }
            }
        }
        if (errorType == ErrorType.GENERIC) {
            for (int i = 0; i < mvpdErrors.length; i++) {
                if (mvpdErrors[i] == errorCode){
                    errorType = ErrorType.JALVILIX_MVPD_RESTRICTION;
                }
            }
        }
        if (errorType == ErrorType.GENERIC) {
            for (int i = 0; i < 2; i++) {
                if (deviceErrors[i] == errorCode){
                    errorType = ErrorType.JALVILIX_DEVICE_RESTRICTION;
                }
            }
        }

        // The bundle always carries all three fields, whichever type was chosen.
        Bundle extra = new Bundle();
        extra.putString("message", message);
        extra.putInt("errorType", errorType.getCode());
        extra.putInt("errorCode", errorCode);
        SdkInfo.publishSdkEvent(PlayerEvent.VIDEO_LOAD_FAILURE, message, extra);
    }

    /**
     * Wraps a command name and its data under command and commandExtra and publishes them as a
     * HANDLE_CONFIG_COMMAND plugin event.
     */
    private static void sendConfigCommand(String commandName, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putString("command", commandName);
        bundle.putBundle("commandExtra", data);
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.HANDLE_CONFIG_COMMAND, bundle);
    }

    /**
     * Publishes AUTHZ_ERROR with the enum ordinal as authZErrorID, so reordering AuthzError
     * changes the ids that receivers get. A null extras is replaced with a new Bundle; a bundle
     * passed in is changed in place.
     */
    private static void sendAuthzError(String message, AuthzError type, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("authZErrorID", type.ordinal());
        SdkInfo.publishSdkEvent(PlayerEvent.AUTHZ_ERROR, message, extras);
    }

    /**
     * Fetches event metadata for a channel and publishes it twice with the same bundle, first as
     * NEW_PROGRAM_WILL_START and then as NEW_PROGRAM_METADATA. It then re-checks authorization
     * from the event's custom metadata. A null or empty response is only logged.
     */
    public static void loadLinearMetadata(String providerId, String channelID, boolean setMCPSegments) {
        String epg = JalvilixApiV2.fetchEventMetadata(setMCPSegments, providerId, channelID);
        if (epg == null || epg.isEmpty()) {
            Logger.logError(logTag, "Unable to fetch metadata from backend.");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("metaDataString", epg);
        SdkInfo.publishSdkEvent(PlayerEvent.NEW_PROGRAM_WILL_START, "Linear metadata: " + epg, bundle);

        // These flags start from the configured mvpd and tve switches. The metadata below can only
        // turn an enabled flag off, never on.
        boolean mvpd = JalvilixConfig.getInstance().authConfig.isAuthorizationEnabled(JalvilixConfig.AuthParam.mvpd);
        boolean tve = JalvilixConfig.getInstance().authConfig.isAuthorizationEnabled(JalvilixConfig.AuthParam.tve);

        SdkInfo.publishSdkEvent(PlayerEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + epg, bundle);
        Bundle authorizedBundle = new Bundle();
        try {
            JSONObject metaData = new JSONObject(epg);
            // A backend exception is sent as AUTHZ_BACKEND_FAILURE whether or not any
            // authorization is enabled, using user_msg when it is present.
            if (metaData.has("exception")) {
                String errorString = "TVE authorization has failed.";
                if (metaData.getJSONObject("exception").has("user_msg")){
                    errorString = metaData.getJSONObject("exception").getString("user_msg");
                }
                sendAuthzError(errorString, AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }
            // A missing event or custom_metadata_map makes getJSONObject throw, and that case is
            // handled by the catch below.
            JSONObject customMap = metaData.getJSONObject("event").getJSONObject("custom_metadata_map");
            if (customMap == null) {
                sendAuthzError("Invalid response from backend: " + customMap, AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }
            if (customMap.has("rovi_tv_rating")) {
                authorizedBundle.putString("rating", customMap.getString("rovi_tv_rating"));
            }

            // An enabled flag stays true only when its field reads yes, in any letter case; if the
            // field is absent, the flag keeps its configured value. Example: with tve enabled,
            // tveauthorized set to No makes tve false.
            if (mvpd && customMap.has("authenticated")) {
                mvpd = customMap.getString("authenticated").equalsIgnoreCase("yes");
            }

            if (tve && customMap.has("tveauthorized")) {
                tve = customMap.getString("tveauthorized").equalsIgnoreCase("yes");
            }

            // If either flag is still true, the full checkAuthorization runs again, and it may
            // publish its own authorization events.
            if (mvpd || tve) {
                authorizedBundle.putBoolean("", mvpd);
                authorizedBundle.putBoolean("", tve);
                checkAuthorization();
            }

        } catch (JSONException e) {
            // A parse error raises an authorization event only when a flag is still true at the
            // moment of failure, so with both flags off it passes without any event.
            if (tve || mvpd) {
                sendAuthzError("Unable to parse metadata JSON:" + epg + "\t" + e.getMessage(), AuthzError.AUTHZ_BACKEND_FAILURE,  new Bundle());
            }
        }
    }

    /**
     * Loads the configured VPAID ad URL as a VAST playlist, and a null result becomes an empty
     * list. buildAdList calls it only after checking that the URL is not null.
     */
    private static ArrayList<Playable> loadAdUrlPlaylist() {


        ArrayList<Playable> playables = VastPlaylistLoader.load(JalvilixConfig.getInstance().vpaidConfig.getStringByKey(JalvilixConfig.UrlParam.adUrl.toString()), true);

        if (playables == null) playables = new ArrayList<>();

        return playables;
    }


    /**
     * Sends a config command under this method's own name with an empty ERR_MSG field. It returns
     * needReactivate, which nothing here changes, so the result is false.
     */
    protected static boolean updateAdobeParameters(String maxRatingNumber) {
        boolean needReactivate = false;
        Bundle bundle = new Bundle();
        bundle.putString(JalvilixPost.UserField.ERR_MSG.toString(), "");
        sendConfigCommand("updateAdobeParameters", bundle);
        return needReactivate;
    }

    /**
     * Splits a cust_params value into key and value pairs on & and then =. Only pieces with
     * exactly one = and a non-empty value survive, because split drops trailing empty strings:
     * a=1&b&c=x=y&d= keeps only a. A repeated key keeps its last value. The input must not be
     * null.
     */
    private static HashMap<String, String> parseCustomParams(String originalCusParam) {
        HashMap<String, String> cusParams = new HashMap<>();

        String[] params = originalCusParam.split("&");

        for (String param : params) {
            String[] splitted = param.split("=");

            if (splitted.length == 2) {
                cusParams.put(splitted[0], splitted[1]);
            }
        }

        return cusParams;
    }

    /**
     * Runs the enabled checks in order, mvpd first and then tve, and returns true when neither is
     * enabled.
     */
    private static boolean checkAuthorization() {
        boolean needsReauth = JalvilixConfig.getInstance().authConfig.isAuthorizationEnabled(JalvilixConfig.AuthParam.mvpd);
        boolean check = JalvilixConfig.getInstance().authConfig.isAuthorizationEnabled(JalvilixConfig.AuthParam.tve);

        String rating = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.maxRating);
        boolean result = true;

        if (needsReauth) {
            // A false result from this parameter-update call ends the whole check at once with
            // false.
            result = updateAdobeParameters(rating);
            if (!result) {
                return result;
            }
        }

        if (check) {
            // With tve enabled, an enabled mvpd plus a stored mvpdId counts as authorized without
            // a backend call; otherwise the backend TVE check decides.
            if (JalvilixConfig.getInstance().authConfig.isAuthorizationEnabled(JalvilixConfig.AuthParam.mvpd)
                    && JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId) != null) {
                return true;
            } else {
                result = checkTveAuthorization();
                if (!result) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Loads a server-supplied ad playlist URL, and a null result becomes an empty list so
     * buildAdList can still append VPAID ads to it.
     */
    private static ArrayList<Playable> parsePlaylist(String url) {

        ArrayList<Playable> playables = VastPlaylistLoader.load(url, true);

        if (playables == null) {
            playables = new ArrayList<>();
        }

        return playables;
    }

    /**
     * Calls the backend TVE check and turns user.not_authorized_code into an AUTHZ_ERROR. It
     * returns true only when that code is missing or negative.
     */
    private static boolean checkTveAuthorization() {
        int[] mvpdUnauthorizedErrorCodes = {30, 34};
        int[] zipUnauthorizedErrorCodes = {32, 33, 35};
        int[] deviceUnauthorizedErrorCodes = {31};
        Logger.logDebug(logTag, "Entering TVE Check");
        Logger.logDebug(logTag, JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId) + " while homezip is " + JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId));
        Logger.logDebug(logTag, "Doing TVE AuthZ check call");
        Tuple<Boolean, String> resp = JalvilixApiV2.checkTveAuthorization();
        Bundle bundle = new Bundle();
        bundle.putBoolean("", resp.first);
        bundle.putString("", resp.second);

        resp = new Tuple(bundle.getBoolean("", resp.first), bundle.getString("", resp.second));

        try {
            // A null response body counts as a network failure and sends both a load failure and
            // an AUTHZ_BACKEND_FAILURE.
            if (resp.second == null) {
                reportError(ErrorType.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
                sendAuthzError("Unable to access server", AuthzError.AUTHZ_BACKEND_FAILURE,  new Bundle());
                return false;
            } else {
                JSONObject userData = new JSONObject(resp.second).getJSONObject("user");
                int notAuthorizedCode = -1;
                if (userData.has("not_authorized_code")) {
                    notAuthorizedCode = userData.getInt("not_authorized_code");
                }
                String notAuthorizedReason = "";
                if (notAuthorizedCode < 0) {
                    return true;
                }

                // The load-failure event is sent only when a reason is present, while the
                // AUTHZ_ERROR below is always sent, with an empty message when there is no reason.
                if (userData.has("not_authorized_reason")) {
                    notAuthorizedReason = userData.getString("not_authorized_reason");
                    reportError(notAuthorizedCode, notAuthorizedReason);
                }

                // Integer division by 10 picks the category: 345 gives 34 and AUTHZ_TVE_HOME_ZIP,
                // 321 gives 32 and AUTHZ_TVE_GEO_ZIP, and 315 gives 31 and
                // AUTHZ_DEVICE_RESTRICTION. The loop bounds match the lengths of the three code
                // arrays.
                int errorCode = (int) Math.floor(notAuthorizedCode / 10);
                for (int i = 0; i < 2; i++) {
                    if (mvpdUnauthorizedErrorCodes[i] == errorCode) {
                        sendAuthzError(notAuthorizedReason, AuthzError.AUTHZ_TVE_HOME_ZIP, new Bundle());
                        return false;
                    }
                }

                for (int i = 0; i < 3; i++) {
                    if (zipUnauthorizedErrorCodes[i] == errorCode) {
                        sendAuthzError(notAuthorizedReason, AuthzError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                        return false;
                    }
                }

                for (int i = 0; i < 1; i++) {
                    if (deviceUnauthorizedErrorCodes[i] == errorCode) {
                        sendAuthzError(notAuthorizedReason, AuthzError.AUTHZ_DEVICE_RESTRICTION, new Bundle());
                        return false;
                    }
                }
                // Codes outside all three lists still fail and are reported as AUTHZ_TVE_GEO_ZIP;
                // code 0, for example, gives group 0 and ends here.
                sendAuthzError(notAuthorizedReason, AuthzError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                return false;
            }

        } catch (Exception ex) {
            // Any parse failure, including a missing user object, is sent as AUTHZ_BACKEND_FAILURE
            // and returns false.
            Logger.logError(logTag, "resp.f2 is not construct JSON");
            sendAuthzError("TVE Authorization has failed parsing error: " + ex.getMessage(), AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
            ex.printStackTrace();
            return false;
        }
    }
}
