/*
 * Keeps a map from placeholder tokens such as {{TITLE}} to current playback values and substitutes
 * them into strings and maps. The constructor seeds default values and registers itself as the
 * static instance. Player, ad and playback event callbacks then overwrite entries as a video
 * loads, metadata arrives and ads or content start. replaceMacros refreshes the date and time
 * entries and replaces every token in a string, and buildMacroMap and copyResolved apply it to
 * each value of a map. The macros map and derivedMetadata are shared across these calls, and most
 * writes to the map and all of replaceMacros lock on this object.
 */
package com.jalvilix.androidsdk.api.v2;

import android.os.Build;
import android.os.Bundle;

import com.jalvilix.androidsdk.adobe.PlayerEventListener;
import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.util.Logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MacroManager extends PlayerEventListener {
    /**
     * Holds -1 until a time refresh is recorded, which lets updateTimeMacros tell a first call
     * from a repeat.
     */
    private long lastUpdateTime = -1;
    /**
     * Points to the most recently constructed manager and is cleared by release, so a new
     * construction replaces any earlier one.
     */
    private static MacroManager instance = null;
    private HashMap<String,String> macros;
    /**
     * Lookup table used by buildMacroMap to swap a raw value for a mapped one; it is replaced
     * whenever a loaded video or program metadata carries a derived_metadata object.
     */
    private JSONObject derivedMetadata = new JSONObject();

    public MacroManager() {
        // Tokens that are never given a value here, such as {{TITLE}} or {{DATE}}, stay literal in
        // replaced strings until an event or time refresh fills them.
        macros = new HashMap<>();

        //populate initial values
        macros.put(MacroKey.PLAYER_NAME.getValue(), SdkInfo.getSdkName());
        macros.put(MacroKey.PLAYER_VERSION.getValue(), SdkInfo.getVersion());
        macros.put(MacroKey.CHAPTER_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_POD_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_LENGTH.getValue(), "-1");
        macros.put(MacroKey.AD_ID.getValue(), "-1");
        macros.put(MacroKey.MVPD_ID.getValue(), "");
        macros.put(MacroKey.VIDEO_PLAY_TYPE.getValue(), "manual");
        // The manufacturer is upper-cased and joined to the model with one space.
        macros.put(MacroKey.DEVICE.getValue(), Build.MANUFACTURER.toUpperCase() +" "+Build.MODEL);
        macros.put(MacroKey.OS.getValue(),"Android "+ Build.VERSION.RELEASE);
        macros.put(MacroKey.STREAMTYPE.getValue(),"");
        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(),"0");
        macros.put(MacroKey.CHANNEL_ID.getValue(),"");
        macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(),"2");
        macros.put(MacroKey.VIDEO_LENGTH.getValue(), "0");
        // Gives every ad id token an empty value, so templates never keep literal ad id tokens
        // before an ad arrives.
        clearAdIds();
        instance = this;
    }

    @Override
    public void release(){
        super.release();
        // Once cleared, getInstance returns null, buildMacroMap returns an empty map and
        // resolveAll leaves values unchanged.
        instance = null;
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent event, String message, Bundle data) {
        if(event == PlayerEvent.VIDEO_LOAD_SUCCESS){
            String url = data.getString("playURL");
            if(url != null)
                macros.put(MacroKey.VIDEO_URL.getValue(), url);

            String category = data.getString("def_title");
            if (category != null){
                macros.put(MacroKey.TITLE.getValue(), category);
            }
            String videoJSON = data.getString("videoJson");
            if (videoJSON == null){
                return false;
            }

            try {
                JSONObject videoDataJSON = new JSONObject(data.getString("videoJson"));

                int duration = videoDataJSON.optInt("duration", -1);
                String videoType = videoDataJSON.optString("video_type");

                synchronized (this) {
                    macros.put(MacroKey.CHANNEL_ID.getValue(), videoDataJSON.optString("upload_id"));
                    // A video_type of "2" marks a live stream, which gets a clip length of "0";
                    // any other type is VOD and gets the duration in seconds times 1000, so a
                    // duration of 30 gives "30000".
                    if (videoType.equalsIgnoreCase("2")) {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "Live");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
                    } else {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "VOD");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), (duration * 1000) + "");
                    }

                    // Categories and program name are only overwritten by non-empty values, so the
                    // previous video's values persist otherwise.
                    if(videoDataJSON.optString("categories") != null && !videoDataJSON.optString("categories").isEmpty())
                        macros.put(MacroKey.CATEGORIES.getValue(),videoDataJSON.optString("categories"));
                    if(videoDataJSON.optString("program_name") != null && !videoDataJSON.optString("program_name").isEmpty())
                        macros.put(MacroKey.PROGRAM_NAME.getValue(),videoDataJSON.optString("program_name"));
                }

                JSONObject derived = videoDataJSON.optJSONObject("derived_metadata");
                JSONObject derivedResult = null;
                if (derived != null) {
                    derivedResult = derived;
                }

                // A video without derived_metadata keeps the previous lookup table rather than
                // clearing it.
                if (derivedResult != null) {
                    this.derivedMetadata = derivedResult;
                }
                // The MVPD entry is copied from device config only when that value is non-empty,
                // leaving the earlier value otherwise.
                if (JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId) != null && !JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId).equals("")) {
                    synchronized (this) {
                        macros.put(MacroKey.MVPD_ID.getValue(), JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.mvpdId));
                    }
                }
            } catch (JSONException jn) {
            }
        } else if(event == PlayerEvent.NEW_PROGRAM_METADATA){
            synchronized (this) {
                // The ad load type is reset to "2" on every metadata event and only becomes "1" if
                // the rules below match.
                macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "2");
            }
            try {
                JSONObject mainJSON = new JSONObject(data.getString("metaDataString", ""));
                // Metadata may arrive wrapped in an "event" object; when it is, all later lookups
                // read from the inner object.
                if (mainJSON.optJSONObject("event") != null) {
                    mainJSON = mainJSON.optJSONObject("event");
                }

                JSONObject derived = mainJSON.optJSONObject("derived_metadata");
                JSONObject derivedResult = null;
                if (derived != null) {
                    derivedResult = derived;
                }
                if (derivedResult != null) {
                    this.derivedMetadata = derivedResult;
                }

                if (mainJSON.optJSONObject("custom_metadata_map") != null) {
                    JSONObject custom = mainJSON.optJSONObject("custom_metadata_map");
                    JSONArray darray = null;
                    if (custom == null)
                        return false;
                    darray = custom.optJSONArray("dai_rules");
                    if (darray != null) {
                        // Fewer than two rules can never name both required rules, so the handler
                        // stops here with the load type still "2".
                        if (darray.length() < 2) {
                            return false;
                        }
                        // Rules are joined with "#" and checked as one string; for example,
                        // ["no_network_dai", "no_local_dai"] becomes
                        // "no_network_dai#no_local_dai#", contains both names, and sets the load
                        // type to "1".
                        String temp = "";
                        for (int i = 0; i < darray.length(); i++) {
                            temp += darray.getString(i) + "#";
                        }

                        if (temp.contains("no_network_dai") && temp.contains("no_local_dai")) {
                            synchronized (this) {
                                macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "1");
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onAdEvent(AdEvent2 event, Bundle data) {
        if(event == AdEvent2.EVENT_INCOMING_VAST_AD){
            // Ids from the previous ad are cleared before parsing, so a VAST payload with no
            // matching entry, or one that fails to parse, leaves all ad id tokens empty.
            clearAdIds();
            try{
                JSONObject vastJson = new JSONObject(data.getString("vast"));
                JSONArray pars = vastJson.optJSONArray("pars");
                if(pars != null) {
                    for(int i = 0; i < pars.length(); i++) {
                        JSONObject p = pars.getJSONObject(i);
                        // Only the first entry whose name matches "moat", in any case, is used.
                        if(p.optString("name", null) != null && p.optString("name").equalsIgnoreCase("moat")){
                            //loadAdIds needs a semicolon (";") delimited string as its argument
                            loadAdIds(p.optString("value"));
                            break;
                        }

                    }
                }
            }catch (JSONException e){

            }
        }
        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlaybackEvent event, Bundle data) {
        if(event == PlaybackEvent.VIDEO_STARTED) {
            // The stream type is filled from the playback flag only when no value exists, so a
            // type set on video load wins.
            if(macros.get(MacroKey.STREAMTYPE.getValue()) == null){
                boolean curIsVOD = data.getBoolean("curIsVod", true);
                macros.put(MacroKey.STREAMTYPE.getValue(), curIsVOD ? "VOD" : "Live");
            }

            String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getValue());
            // Video length is filled only while it is missing or still the default "0", so the
            // first start sets it and later starts keep it.
            if(videoLength == null || videoLength.equals("0")) {
                // The duration arrives in milliseconds and is divided by 1000f, so 120000 becomes
                // the string "120.0".
                double videoDur = data.getDouble("duration", 0) / 1000f;
                macros.put(MacroKey.VIDEO_LENGTH.getValue(), "" + videoDur);
            }
        }
        if(event == PlaybackEvent.STREAMINFO_AD_STARTED) {
            if (data.containsKey("adid")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_ID.getValue(), data.getString("adid"));
                }
            }

            if(data.containsKey("type")){
                synchronized (this) {
                    macros.put(MacroKey.AD_POD_TYPE.getValue(), data.getString("type"));
                }
            }
            // Clip length only follows ad durations for VOD; for live it stays as set on load.
            if(macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD")) {
                if(data.containsKey("duration")){
                    synchronized(this) {
                        // The ad's duration in seconds is stored as whole milliseconds in the clip
                        // length while an ad plays in VOD.
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), (int) (data.getDouble("duration") * 1000) + "");
                    }
                }
            }
        } else if(event == PlaybackEvent.STREAMINFO_CONTENT_STARTED){
            synchronized (this) {
                // When content resumes, clip length is rebuilt from the stored video length, so
                // "120.0" becomes "120000.0" and replaces the ad duration written at ad start.
                if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD")) {
                    String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getValue()) != null ? macros.get(MacroKey.VIDEO_LENGTH.getValue()) : "0";
                    try {
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), (Double.parseDouble(videoLength) * 1000) + "");
                    } catch (NumberFormatException e) {
                        // On an unparseable length the error is logged and clip length keeps its
                        // previous value.
                        Logger.logError("MacroManager: " ,"Failed parsing VIDEO_LENGTH: " + e.getLocalizedMessage());
                    }
                }
            }
        } else if(event == PlaybackEvent.STREAMINFO_SLATE_STARTED){
            synchronized (this) {
                // Slate gets the same literal for both pod type and ad id.
                macros.put(MacroKey.AD_POD_TYPE.getValue(), "slate");
                macros.put(MacroKey.AD_ID.getValue(), "slate");
            }
        }
        return false;
    }

    // Reset all ad ids to empty string.
    private void clearAdIds(){
        for(AdIdMacro en : AdIdMacro.values()){
            macros.put(en.getValue(),"");
        }
    }

    private void updateTimeMacros(){
        String day, hours, minutes;
        long currentTime = System.currentTimeMillis();
        if(lastUpdateTime != -1 && currentTime - lastUpdateTime <=30000){
            return;
        }
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTimeInMillis(currentTime);
        int minute = localCalendar.get(Calendar.MINUTE);
        int hour = localCalendar.get(Calendar.HOUR_OF_DAY);

        // Hours and minutes are zero-padded to two digits, so 7 becomes "07".
        hours = hour < 10 ? "0"+Integer.toString(hour) : Integer.toString(hour);
        minutes = minute < 10 ? "0"+Integer.toString(minute) : Integer.toString(minute);

        // Locale.US fixes the day name to English, such as "Monday", whatever the device language.
        day = localCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);

        macros.put(MacroKey.DATE_DAY.getValue(), day);
        macros.put(MacroKey.DATE.getValue(), formatDate());
        macros.put(MacroKey.TIME_HOUR.getValue(), hours);
        macros.put(MacroKey.TIME_MIN.getValue(), minutes);
    }

    /**
     * Builds MM/DD/YYYY with zero padding; month 3 and day 5 give "03/05/" followed by the year,
     * and month 11 with day 5 gives "11/05/".
     */
    private static String formatDate(){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(new Date().getTime());
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, so one is added to get 1 to 12.
        int month = c.get(Calendar.MONTH)+1;
        int year = c.get(Calendar.YEAR);
        String date = Integer.toString(month)+"/"+Integer.toString(day)+"/"+Integer.toString(year);
        if (month <10 && day <10)
            date = "0"+Integer.toString(month)+"/0"+Integer.toString(day)+"/"+Integer.toString(year);
        else if (month <10)
            date = "0"+Integer.toString(month)+"/"+Integer.toString(day)+"/"+Integer.toString(year);
        else if (day <10)
            date = Integer.toString(month)+"/0"+Integer.toString(day)+"/"+Integer.toString(year);
        return date;
    }

    public static MacroManager getInstance(){
        return instance;
    }

    /**
     * Values are split on ";" and assigned by position in AdIdMacro order; "1;2;3" sets NETWORK_ID
     * to 1, ADVERTISER_ID to 2 and CAMPAIGN_ID to 3, leaving the rest as cleared.
     */
    private void loadAdIds(String ids){
        if(ids == null || ids.isEmpty())
            return;
        String[] adIdsArray = ids.split(";");
        Logger.logDebug("MacroManager: " , "AdIDs are "+ Arrays.toString(adIdsArray));
        AdIdMacro[] values = AdIdMacro.values();
        // Extra values beyond the number of ad id tokens are ignored, and fewer values leave the
        // remaining tokens untouched.
        for(int i = 0; i < Math.min(adIdsArray.length, values.length); i++){
            macros.put(values[i].getValue(), adIdsArray[i]);
        }
    }

    //Resolve in place
    private void resolveAll(HashMap<String,String> payload){
        if (payload != null) {
            for (String currentKey : payload.keySet()){
                String currentValue = payload.get(currentKey);
                if (instance != null)
                    currentValue = instance.replaceMacros(currentValue);
                payload.put(currentKey, currentValue);
            }
        }
    }

    /**
     * Locks on this object, the same lock the event handlers use around their writes, so a
     * replacement does not interleave with those guarded updates.
     */
    public synchronized String replaceMacros(String toReplace){
        if(toReplace != null){
            updateTimeMacros();
            try{
                // Each token is replaced everywhere it appears, one token at a time in the map's
                // iteration order.
                for(String key : macros.keySet()){
                    toReplace = toReplace.replace(key, macros.get(key));
                }
            }
            catch(Exception e){
                // On any failure the string is returned with the replacements made so far.
                Logger.logError("MacroManager: " , "Likely exception while accessing macro map concurrently. " + e);
            }
        }
        return toReplace;
    }

    /**
     * Resolves the passed map in place as well, then returns a separate map holding the same
     * resolved entries.
     */
    public HashMap<String, String> copyResolved(HashMap<String, String> data){
        resolveAll(data);
        return new HashMap<>(data);
    }

    //use the macro keys and the values in the passed in jsonObject to create a map of the values with the macros replaced
    public HashMap<String, String> buildMacroMap(JSONObject data){
        String value;
        String key;
        HashMap<String, String> payload = new HashMap<>();
        Iterator<String> keys = data.keys();
        if (instance == null){
            Logger.logError("MacroManager: ", "MacroManager is null");
            return payload;
        }
        while(keys.hasNext()){
            key = keys.next();
            value = data.optString(key);
            if (this.derivedMetadata != null) {
                // Each raw value is also tried as a key in derivedMetadata; with data {"a":
                // "show"} and a table {"show": "{{TITLE}}"}, key "a" ends up with the current
                // title.
                if (this.derivedMetadata.optString(value, null) != null) {
                    value = this.derivedMetadata.optString(value, null);
                }
            }

            // Entries whose value is empty after the lookup are left out of the result.
            if (value.length() == 0)
                continue;

            value = instance.replaceMacros(value);
            payload.put(key,value);
        }
        return payload;
    }

    //organized based on the order the values come in the string (separated by a semicolon)
    private enum AdIdMacro{
        NETWORK_ID("{{NETWORK_ID}}"),
        ADVERTISER_ID("{{ADVERTISER_ID}}"),
        CAMPAIGN_ID("{{CAMPAIGN_ID}}"),
        LINEITEM_ID("{{LINEITEM_ID}}"),
        CREATIVE_ID("{{CREATIVE_ID}}"),
        SERIES_ID("{{SERIES_ID}}"),
        ASSET_ID("{{ASSET_ID}}"),
        SITE_ID("{{SITE_ID}}"),
        SECTION_ID("{{SECTION_ID}}"),
        IO_ID("{{IO_ID}}"),
        ADUNIT_ID("{{ADUNIT_ID}}");

        private final String value;
        AdIdMacro(String val){
            value = val;
        }

        private String getValue(){
            return this.value;
        }
    }

    /**
     * Each constant holds the literal token searched for in templates; a few tokens differ from
     * their constant names, such as {{MVPD}}, {{SYSTEM_NAME}} and {{TIME_MINUTE}}.
     */
    private enum MacroKey {
        PLAYER_NAME("{{PLAYER_NAME}}"),
        PLAYER_VERSION("{{PLAYER_VERSION}}"),
        CHAPTER_POSITION("{{CHAPTER_POSITION}}"),
        AD_POD_POSITION("{{AD_POD_POSITION}}"),
        AD_POD_TYPE("{{AD_POD_TYPE}}"),
        AD_LENGTH("{{AD_LENGTH}}"),
        AD_ID("{{AD_ID}}"),
        MVPD_ID("{{MVPD}}"),
        VIDEO_PLAY_TYPE("{{VIDEO_PLAY_TYPE}}"),
        DATE("{{DATE}}"),
        DATE_DAY("{{DATE_DAY}}"),
        TIME_HOUR("{{TIME_HOUR}}"),
        TIME_MIN("{{TIME_MINUTE}}"),
        VIDEO_LENGTH("{{VIDEO_LENGTH}}"),
        VIDEO_URL("{{VIDEO_URL}}"),
        TITLE("{{TITLE}}"),
        DEVICE("{{DEVICE}}"),
        OS("{{SYSTEM_NAME}}"),
        STREAMTYPE("{{STREAMTYPE}}"),
        COMSCORE_CLIP_LENGTH("{{COMSCORE_CLIP_LENGTH}}"),
        CHANNEL_ID("{{CHANNEL_ID}}"),
        /**
         * These two tokens use square brackets, so templates must write them that way to be
         * replaced.
         */
        CATEGORIES("[[CATEGORIES]]"),
        PROGRAM_NAME("[[PROGRAM_NAME]]"),
        NIELSEN_AD_LOAD_TYPE("{{NIELSEN_AD_LOAD_TYPE}}");

        private final String value;
        MacroKey(String val){
            value = val;
        }

        private String getValue(){
            return this.value;
        }
    }
}
