/*
 * Builds the JSON body for an API request: an object with api, user, content, sdkver and version
 * entries, where api, user and content are helper JSONObjects held in fields. Callers set values
 * through the setters, but the helpers are written out only when toString runs. Each toString call
 * reads plugin settings from the JalvilixConfig singleton, rebuilds the "ads" entry, signs the api
 * block with a new request id, timestamp and MD5 token, writes identity and plugin data into user,
 * and flushes content fields. Serializing twice therefore gives different anvrid, anvstk and anvts
 * values.
 */
package com.jalvilix.androidsdk.api.v2;

import android.content.Context;
import android.util.SparseArray;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.util.ListHolder;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.MiscUtils;
import com.jalvilix.androidsdk.util.RandomStringGenerator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixPost extends JSONObject {
    private static String TAG = "JalvilixJSON";

    private String deviceType = "android";
    private TokenJson apiJson;
    private UserJson userJson;
    private ContentJson contentJson;
    /**
     * Integer.MIN_VALUE marks "no offset set", so that exact value can never be used as a real
     * offset.
     */
    private int tokenOffset = Integer.MIN_VALUE;
    private RandomStringGenerator idGenerator;
    /**
     * Stays null until setPalNonce; a null nonce keeps the pal entry out of the ads block even
     * when the pal plugin is enabled.
     */
    private String palNonce;

    public JalvilixPost(Context c){
        super();
        apiJson = new TokenJson();
        userJson = new UserJson();
        contentJson = new ContentJson();

        // Television is checked before tablet, so a device that matches both reports "androidtv";
        // a device matching neither keeps "android".
        if(MiscUtils.isTelevision(c)){
            this.deviceType = "androidtv";
        }else if(MiscUtils.isTablet(c)){
            this.deviceType = "androidtab";
        }

        idGenerator = new RandomStringGenerator(30);
        palNonce = null;
        try{
            // The helpers are stored by reference, so values their fill and flush methods write
            // later appear in this object's serialized output.
            this.put("api",apiJson);
            this.put("user",userJson);
            this.put("content",contentJson);
            this.put("sdkver", SdkInfo.getVersion());
            this.put("version","3.0");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Builds the copy by reparsing the serialized JSON, so api, user and content become plain
     * JSONObjects inside it, and the copy's own apiJson, userJson and contentJson are new empty
     * helpers that are not attached to it. The id generator is shared with the source.
     */
    private JalvilixPost(JalvilixPost subject) throws JSONException {
        super(subject.toString());
        this.tokenOffset = subject.tokenOffset;
        this.idGenerator = subject.idGenerator;
        this.palNonce = subject.palNonce;
        apiJson = new TokenJson();
        userJson = new UserJson();
        contentJson = new ContentJson();
    }

    static String getTag() {
        return TAG;
    }


    public JalvilixPost copy(){
        String s = this.toString();
        try {
            // The private constructor reparses this.toString(), which also regenerates this
            // object's token and request id. Any exception gives null, so callers of copy and
            // clone must check for null.
            return new JalvilixPost(this);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public void setTokenOffset(int offset){
        this.tokenOffset = offset;
    }

    protected enum ContentField{
        /**
         * BOUNDARY splits the fields into two groups of mutually exclusive ids: mcp_video_id,
         * mpx_guid and mcp_channel_id before it, and mcp_event_id and mcp_upid after it. It is
         * never written out.
         */
        mcp_video_id, mpx_guid, mcp_channel_id, BOUNDARY/*NOT A VALID FIELD*/, mcp_event_id, mcp_upid
    }

    public enum UserField{
        MVPD, SHORT_TOKEN, RESOURCE, MAXRATING, ERR_MSG
    }

    @Override
    public Object clone(){
        return copy();
    }

    protected void setUserValue(JalvilixPost.UserField field, String value){
        userJson.putUserValue(field,value);
    }


    protected void setContentValue(JalvilixPost.ContentField field,String value){
        contentJson.setValue(field, value);
    }

    public void setPalNonce(String pal){
        palNonce = pal;
    }

    protected void setApiValue(String key, String value){
        apiJson.putValue(key, value);
    }

    /**
     * Replaces any earlier "rstv" value in the user block with a new {"event": event} object.
     */
    public void setEvent(String event){
        try {
            JSONObject jayson = new JSONObject();
            jayson.put("event", event);
            userJson.put("rstv", jayson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasTokenOffset(){
        // Only an offset set through setTokenOffset, other than Integer.MIN_VALUE, shifts the
        // token timestamp.
        return tokenOffset != Integer.MIN_VALUE;
    }

    @Override
    public String toString(){

        // Plugin values are read again on every call, so config changes made between
        // serializations show up in the next output.
        if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.openpixel)) {
            for (JalvilixConfig.DvParam v : JalvilixConfig.DvParam.values()) {
                String value = JalvilixConfig.getInstance().openPixelConfig.getStringByKey(v.toString());
                userJson.putOpenpixelValue(v, value);
            }
        }
        if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.nielsenocr)){
            for(JalvilixConfig.SessionParam p : JalvilixConfig.SessionParam.values()){
                String v = JalvilixConfig.getInstance().nielsenOcrConfig.getStringByKey(p.toString());
                userJson.putNielsenValue(p,v);
            }
        }
        if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.comscorevce)) {
            for (JalvilixConfig.GoogleAnalyticsParam p : JalvilixConfig.GoogleAnalyticsParam.values()) {
                String v = JalvilixConfig.getInstance().comscoreVceConfig.getStringByKey(p.toString());
                userJson.putComscoreValue(p, v);
            }
        }
        // A new AdPayload is built each time and replaces the previous "ads" entry, so nothing
        // carries over from an earlier call.
        AdPayload adJson = new AdPayload();
        if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.pal) && palNonce != null){
            // The nonce is also written into the shared dfpConfig, so it stays there for later
            // dfpConfig reads, including build() below and other posts.
            JalvilixConfig.getInstance().dfpConfig.setValue(JalvilixConfig.DfpParam.pal_nonce.toString(), palNonce);
            adJson.putDfpValue(JalvilixConfig.DfpParam.pal_nonce, palNonce);
        }

        adJson.build();
        try {
            this.put("ads", adJson);
        }catch (JSONException e){
            Logger.logError(TAG,"Error putting adJSON into JalvilixPost");
            e.printStackTrace();
        }
        // Must come after the ads are set and before super.toString(), because these calls write
        // the api, user and content values that get serialized.
        apiJson.fill();
        userJson.fill();
        contentJson.flush();

        return super.toString();
    }

    private static class AdPayload extends JSONObject {
        /**
         * Both arrays are keyed by enum ordinal; dfpValues also holds free-form keys stored under
         * hashKey(key).
         */
        SparseArray<String> freewheelValues = new SparseArray<>();
        SparseArray<String> dfpValues = new SparseArray<>();
        /**
         * Set only when the freewheel plugin is enabled, its server_url is non-empty and the
         * config has custom params; it is nested as "custom".
         */
        JSONObject customData;

        private void build(){
            try {
                // Config values are copied only when the plugin is enabled and server_url is
                // non-empty. Otherwise the empty strings seeded by the constructor remain.
                if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.freewheel) && !JalvilixConfig.getInstance().freewheelConfig.getStringByKey(JalvilixConfig.FreewheelParam.server_url.toString()).isEmpty()) {
                    for (JalvilixConfig.FreewheelParam v : JalvilixConfig.FreewheelParam.values()) {
                        String proposal = "[" + v.toString() + "]";
                        String value = JalvilixConfig.getInstance().freewheelConfig.getStringByKey(v.toString());
                        // A value equal to its own bracketed name, such as "[server_url]" for
                        // server_url, is skipped and keeps the empty seed.
                        if (!value.equals(proposal)) {
                            this.putFreewheelValue(v, value);
                        }
                    }
                    if(JalvilixConfig.getInstance().freewheelConfig.getCustomParams() != null){
                        customData = JalvilixConfig.getInstance().freewheelConfig.getCustomParams();
                    }
                }
                // Copies ListHolder.entries so the same key list is used both for storing values
                // and for writing them out below.
                ArrayList<String> dfpKeys = new ArrayList<>(ListHolder.entries);
                if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.dfp) && !JalvilixConfig.getInstance().dfpConfig.getStringByKey(JalvilixConfig.DfpParam.server_url.toString()).isEmpty()){
                    for(String v : dfpKeys){
                        this.putDfpKeyValue(v, JalvilixConfig.getInstance().dfpConfig.getStringByKey(v));
                    }
                    for(JalvilixConfig.DfpParam v : JalvilixConfig.DfpParam.values()) {
                        String value = JalvilixConfig.getInstance().dfpConfig.getStringByKey(v.toString());
                        this.putDfpValue(v, value);
                    }

                }
                // Because the constructor seeds every enabled plugin, this section appears
                // whenever the plugin is enabled, with blank values if server_url was empty.
                if(freewheelValues.size() > 0){
                    JSONObject jayson = new JSONObject();
                    for(JalvilixConfig.FreewheelParam fp: JalvilixConfig.FreewheelParam.values()){
                        String value = getFreewheelValue(fp);
                        jayson.put(fp.toString().toLowerCase(Locale.US), value);
                    }
                    if(customData != null){
                        jayson.put("custom", customData);
                    }
                    this.put("freewheel", jayson);
                }
                if(dfpValues.size() > 0){
                    JSONObject jayson = new JSONObject();
                    for(String s : dfpKeys){
                        String value = getDfpKeyValue(s);
                        // Free-form keys and enum names are lowercased with Locale.US, so "Foo"
                        // and "foo" end up under the same JSON key.
                        jayson.put(s.toLowerCase(Locale.US), value);
                    }
                    for(JalvilixConfig.DfpParam dp : JalvilixConfig.DfpParam.values()){
                        String value = this.getDfpValue(dp);
                        jayson.put(dp.toString().toLowerCase(Locale.US), value);
                    }
                    // Custom keys are put last and keep their case, so a custom key equal to an
                    // earlier lowercased key overwrites that value.
                    HashMap<String,String> map = JalvilixConfig.getInstance().dfpConfig.getCustomKeys();
                    for(String key : map.keySet()){
                        jayson.put(key, map.get(key));
                    }
                    this.put("dfp", jayson);
                }

            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        private AdPayload(){
            // Seeds an empty string for every parameter of each enabled plugin, so build() can
            // output complete sections even when nothing is set.
            if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.freewheel)) {
                for (JalvilixConfig.FreewheelParam v : JalvilixConfig.FreewheelParam.values()) {
                    this.putFreewheelValue(v, "");
                }
            }
            if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.dfp)) {
                for (JalvilixConfig.DfpParam v : JalvilixConfig.DfpParam.values()) {
                    this.putDfpValue(v, "");
                }
            }
        }

        private void putDfpValue(JalvilixConfig.DfpParam v, String value){
            dfpValues.put(v.ordinal(), value);
        }
        private String getDfpValue(JalvilixConfig.DfpParam v){
            return dfpValues.get(v.ordinal());
        }

        private String getFreewheelValue(JalvilixConfig.FreewheelParam v){
            return freewheelValues.get(v.ordinal());
        }

        private void putFreewheelValue(JalvilixConfig.FreewheelParam f, String value){
            freewheelValues.put(f.ordinal(),value);
        }


        private void putDfpKeyValue(String k, String v){
            dfpValues.put(hashKey(k), v);
        }

        private String getDfpKeyValue(String k){
            return dfpValues.get(hashKey(k));
        }

        /**
         * Maps a free-form key to a SparseArray index: the String hashCode plus the sum of the
         * character codes of the MD5 digest written in decimal.
         */
        public int hashKey(String s) {
            int result = s.hashCode();
            try {
                MessageDigest your_digest = MessageDigest.getInstance("MD5");
                your_digest.reset();
                your_digest.update(s.getBytes());

                byte[] digest = your_digest.digest();
                BigInteger bigInt = new BigInteger(1,digest);
                String hashtext = bigInt.toString(10);
                // Zero-pad to at least 32 digits.
                while(hashtext.length() < 32 ){
                    hashtext = "0"+hashtext;
                }
                // Each decimal digit adds its char code, 48 to 57; for example, the digits "0012"
                // would add 48+48+49+50 = 195.
                int charValue = 0;
                for (int i = 0; i < hashtext.length(); i++) {
                    charValue += hashtext.charAt(i);
                }
                // The int addition wraps on overflow. If MD5 is unavailable, the plain hashCode is
                // returned.
                result += charValue;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    private class TokenJson extends JSONObject{
        private String requestId;
        private String token;
        /**
         * One MessageDigest instance is reused across fill calls. digest() resets it after each
         * hash, so earlier input does not leak into the next token.
         */
        private MessageDigest digest;
        private long timestamp;

        public TokenJson(){
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        private String toHex(byte[] bytes) {
            BigInteger bi = new BigInteger(1, bytes);
            // Pads to two hex digits per byte, so a 16-byte MD5 digest becomes "%032X", which is
            // 32 uppercase characters with leading zeros kept.
            return String.format("%0" + (bytes.length << 1) + "X", bi);
        }

        public void putValue(String key,String value){
            try{
                this.put(key,value);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Builds "anvack|requestId|timestamp|securityKey", hashes it with MD5, and stores the
         * lowercase hex as anvstk together with anvrid and anvts.
         */
        public boolean fill(){
            requestId = idGenerator.nextString();
            // Seconds since the epoch, for example 1000500 ms gives 1000. With a token offset of
            // -30 the timestamp becomes 970.
            timestamp = System.currentTimeMillis() / 1000L;
            if(hasTokenOffset()){
                timestamp += tokenOffset;
            }

            StringBuilder tokenBuilder = new StringBuilder();
            tokenBuilder.append(JalvilixConfig.getInstance().anvack).append('|');
            tokenBuilder.append(requestId).append('|');
            tokenBuilder.append(timestamp).append('|');
            tokenBuilder.append(JalvilixConfig.getInstance().securityKey);
            byte[] bodyBytes = tokenBuilder.toString().getBytes();
            digest.update(bodyBytes);
            token = toHex(digest.digest());

            try {
                // If a caller put anvstk2 through setApiValue, the new id, token and timestamp are
                // not written, but values written by an earlier fill stay in the object.
                if(this.has("anvstk2")){
                    Logger.logDebug(JalvilixPost.getTag(), "Token Present. Not filling anvstk.");
                    return true;
                }

                this.put("anvrid", requestId);
                this.put("anvstk", token.toLowerCase(Locale.US));
                this.put("anvts", timestamp);
                return true;
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
        }


    }

    private class ContentJson extends JSONObject{

        /**
         * Indexed by ContentField ordinal, including the unused BOUNDARY slot; it starts as all
         * empty strings.
         */
        private String[] values;
        public ContentJson(){
            values = new String[ContentField.values().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = "";
            }
        }

        /**
         * Writes each non-empty field under its enum name and removes empty or null ones, so the
         * JSON always matches the current values array.
         */
        private boolean flush(){
            try {
                for (int i = 0; i < ContentField.values().length; i++) {
                    if(i == ContentField.BOUNDARY.ordinal()) continue;
                    String key = ContentField.values()[i].toString();
                    // A field blanked in values loses the key that an earlier flush put.
                    if(values[i] != null && !values[i].isEmpty()) {
                        this.put(key, values[i]);
                    } else {
                        this.remove(key);
                    }
                }
                return true;
            }catch (JSONException e){
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Clears the whole group the field belongs to, then sets it. For example,
         * setValue(mpx_guid, "x") blanks ordinals 0 to 2 and sets ordinal 1, so the next flush
         * writes only mpx_guid from that group. BOUNDARY itself falls into the upper group.
         */
        public void setValue(JalvilixPost.ContentField field, String value){
            int boundary = ContentField.BOUNDARY.ordinal();
            if(field.ordinal() < boundary) {
                for (int i = 0; i < boundary; i++) {
                    values[i] = "";
                }
            }else{
                for (int i = boundary; i < ContentField.values().length; i++) {
                    values[i] = "";
                }
            }
            values[field.ordinal()] = value;
        }
    }

    private class UserJson extends JSONObject{
        /**
         * Each SparseArray is keyed by the ordinal of its enum, so it holds one value per enum
         * constant.
         */
        private SparseArray<String> userValues = new SparseArray<>();
        private SparseArray<String> openpixelValues = new SparseArray<>();
        private SparseArray<String> nielsenValues = new SparseArray<>();
        private SparseArray<String> comscoreValues = new SparseArray<>();


        /**
         * Seeds every slot with an empty string, so fill and the getters return "" instead of null
         * for values that were never set.
         */
        public UserJson(){
            super();
            this.openpixelValues = new SparseArray<>();
            for (JalvilixPost.UserField v : JalvilixPost.UserField.values()) {
                this.putUserValue(v, "");
            }
            for (JalvilixConfig.DvParam v : JalvilixConfig.DvParam.values()) {
                this.putOpenpixelValue(v, "");
            }
            for (JalvilixConfig.SessionParam p : JalvilixConfig.SessionParam.values()) {
                this.putNielsenValue(p, "");
            }
            for (JalvilixConfig.GoogleAnalyticsParam p : JalvilixConfig.GoogleAnalyticsParam.values()) {
                this.putComscoreValue(p, "");
            }
        }

        private String getUserValue(JalvilixPost.UserField v){
            return userValues.get(v.ordinal());
        }
        private String getComscoreValue(JalvilixConfig.GoogleAnalyticsParam v){
            return comscoreValues.get(v.ordinal());
        }

        private String getNielsenValue(JalvilixConfig.SessionParam v){
            return nielsenValues.get(v.ordinal());
        }

        private String getOpenpixelValue(JalvilixConfig.DvParam v){
            return openpixelValues.get(v.ordinal());
        }
        /**
         * Writes identity values from deviceConfig, the device type and the device id into the
         * user block. The openpixel, nielsen, comscore and googleDCM sub-objects are added only
         * when their plugins are enabled.
         */
        private boolean fill(){
            try {
                for (JalvilixConfig.IdentityParam v : JalvilixConfig.IdentityParam.values()) {
                    String s = JalvilixConfig.getInstance().deviceConfig.get(v);
                    // Identity entries use IdentityParam.getValue() as the JSON key, not the
                    // lowercased enum name used for the plugin objects.
                    this.put(v.getValue(), s);
                }
                this.put("device", deviceType);
                this.put("device_id", JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.deviceId));
                JSONObject userObj = new JSONObject();
                for(JalvilixPost.UserField v : JalvilixPost.UserField.values()){
                    userObj.put(v.toString().toLowerCase(Locale.US), getUserValue(v));
                }
                JSONObject dvObj = new JSONObject();
                for (JalvilixConfig.DvParam v : JalvilixConfig.DvParam.values()) {
                    dvObj.put(v.toString().toLowerCase(Locale.US), getOpenpixelValue(v));
                }
                JSONObject nielsenObj = new JSONObject();
                for (JalvilixConfig.SessionParam n : JalvilixConfig.SessionParam.values()) {
                    nielsenObj.put(n.toString().toLowerCase(Locale.US), getNielsenValue(n));
                }
                JSONObject comscoreObj = new JSONObject();
                for (JalvilixConfig.GoogleAnalyticsParam n : JalvilixConfig.GoogleAnalyticsParam.values()) {
                    comscoreObj.put(n.toString().toLowerCase(Locale.US), getComscoreValue(n));
                }
                // The sub-objects are rebuilt on each call, so values set since the last
                // serialization replace the previous ones.
                if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.openpixel)) {
                    this.put("openpixel", dvObj);
                }
                if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.nielsenocr)) {
                    this.put("nielsen", nielsenObj);
                }
                if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.comscorevce)) {
                    this.put("comscore", comscoreObj);
                }
                if(JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.googledcm)){
                    JSONObject googleObj = new JSONObject();
                    for(JalvilixConfig.NielsenParam n : JalvilixConfig.NielsenParam.values()){
                        // Keys come from NielsenParam names, lowercased, and values from
                        // googleDcmConfig looked up by the same names.
                        googleObj.put(n.toString().toLowerCase(Locale.US), JalvilixConfig.getInstance().googleDcmConfig.getStringByKey(n.toString()));
                    }
                    this.put("googleDCM", googleObj);
                }

                return true;
            }catch (JSONException e){
                e.printStackTrace();
            }
            return false;

        }
        /**
         * User values are stored as given, unlike the three plugin maps below, which URL-encode
         * their values.
         */
        protected void putUserValue(JalvilixPost.UserField v, String value){
            userValues.put(v.ordinal(),value);
        }


        protected void putComscoreValue(JalvilixConfig.GoogleAnalyticsParam v, String value){
            try {
                // Encodes in application/x-www-form-urlencoded form, so for example "a b&c" is
                // stored as "a+b%26c".
                value = URLEncoder.encode(value,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            comscoreValues.put(v.ordinal(),value);
        }
        protected void putNielsenValue(JalvilixConfig.SessionParam v, String value){
            try {
                value = URLEncoder.encode(value,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            nielsenValues.put(v.ordinal(),value);
        }

        protected void putOpenpixelValue(JalvilixConfig.DvParam v, String value){
            try {
                value = URLEncoder.encode(value,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            openpixelValues.put(v.ordinal(),value);
        }
    }
}
