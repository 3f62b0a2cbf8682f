/*
 * Builds the JSON messages a Chromecast sender passes to its receiver: a play request and a
 * verification message. The play request combines the access key, start position, video and
 * optional token with plugin server-side settings and user identity values, all read from the
 * shared JalvilixConfig singleton. The verification message carries either an MD5 hash over key,
 * random request id, timestamp and secret, or just a secure token. Each builder logs and returns
 * null when construction fails.
 */
package com.jalvilix.androidsdk.util;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.DfpParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.PluginName;
import com.jalvilix.androidsdk.integration.JalvilixConfig.IdentityParam;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload creator for Chromecast sender.
 */
public class ChromecastPayloads{
    /**
     * Tag used for most of this class's log calls; the MD5 initialisation error logs under a
     * different tag.
     */
    private static final String logTag = "p";

    /**
     * Create the server side payload JSONObject for the dfp plugin.
     */
    private static JSONObject buildServerSideJson() {
        // Yields null unless the dfp plugin is enabled and its server_url is non-empty; any
        // exception, such as isEmpty on a null server_url, also yields null, so the caller leaves
        // dfp out of the plugins object.
        JSONObject serverSide;
        try {
            if (JalvilixConfig.getInstance().pluginLookup.isEnabled(PluginName.dfp) && !JalvilixConfig.getInstance().dfpConfig.getStringByKey(String.valueOf(DfpParam.server_url)).isEmpty()) {
                serverSide = new JSONObject();
                JSONObject data = new JSONObject();
                // ListHolder entries are written first and DfpParam values after, so a key present
                // in both ends up with the DfpParam value because put replaces the earlier one.
                List<String> keys = new ArrayList<>(ListHolder.entries);
                for (String key : keys) {
                    data.put(key, JalvilixConfig.getInstance().dfpConfig.getStringByKey(key));
                }

                for (DfpParam param : DfpParam.values()) {
                    data.put(String.valueOf(param), JalvilixConfig.getInstance().dfpConfig.getStringByKey(String.valueOf(param)));
                }

                // Wrapped as {"serverSide": {...}}, the same shape used for freewheel in
                // buildRequestPayload.
                serverSide.put("serverSide", data);
                return serverSide;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Standard play request JSON template for our current supported plugins.
     */
    private static JSONObject buildRequestPayload(String accessKey, int startAt, JSONObject chromecastMetadata) throws JSONException {
        // Resulting shape: {"accessKey", "startAt", "plugins": {"dfp"?, "freewheel"}, "user":
        // {...}}; createCustomPayload adds "video" and "token" afterwards.
        JSONObject json = new JSONObject();

        json.put("accessKey", accessKey);
        json.put("startAt", startAt);

        //build the plugins JSON
        JSONObject plugins = new JSONObject();

        JSONObject fwObject = new JSONObject();
        // Freewheel is always added, while dfp only appears when buildServerSideJson returns
        // non-null.
        JSONObject fwServerSide = JalvilixConfig.getInstance().freewheelConfig.getSettingsJson();
        fwObject.put("serverSide", fwServerSide);

        JSONObject dfpServerSide = buildServerSideJson();
        if (dfpServerSide != null) {
            plugins.put("dfp", dfpServerSide);
        }
        plugins.put("freewheel", fwObject);

        json.put("plugins", plugins);

        //build user stuff
        JSONObject user = new JSONObject();

        //Need to add the optional user parameters
        user.put("mvpd", JalvilixConfig.getInstance().deviceConfig.get(IdentityParam.mvpdId));
        // Android's org.json put removes a key when the value is null, so any identity value the
        // device config lacks is simply absent from "user".
        user.put("homeZip", JalvilixConfig.getInstance().deviceConfig.get(IdentityParam.homezip));
        user.put("geoZip", JalvilixConfig.getInstance().deviceConfig.get(IdentityParam.geoZip));
        user.put("encryptedHomeZip", JalvilixConfig.getInstance().deviceConfig.get(IdentityParam.encryptedHomezip));
        user.put("longitude", JalvilixConfig.getInstance().deviceConfig.get(IdentityParam.longitude));
        user.put("latitude", JalvilixConfig.getInstance().deviceConfig.get(IdentityParam.latitude));

        // Cast metadata is nested as user.derivedMetadata.chromecast only when the caller supplies
        // it.
        if (chromecastMetadata != null) {
            JSONObject derivedMetadata = new JSONObject();
            derivedMetadata.put("chromecast", chromecastMetadata);
            user.put("derivedMetadata", derivedMetadata);
        }

        json.put("user", user);

        return json;
    }

    /**
     * Returns the full play request, or null after logging when any JSON put fails.
     */
    public static JSONObject createCustomPayload(String accessKey, String video, int startAt, JSONObject chromecastMetadata, String authToken) {
        try {
            JSONObject json = buildRequestPayload(accessKey, startAt, chromecastMetadata);
            json.put("video", video);

            // Both a null and an empty token leave "token" out of the request.
            if (authToken != null && authToken.length() > 0) {
                json.put("token", authToken);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only through the JSONException path above.
        Logger.logDebug(logTag, "Unable to create the custom payload");
        return null;
    }

    /**
     * Create a verification string to send to a new chromecast sender ready for a payload.
     *
     * @param accessKey something like anv07
     * @param secret localized secret to hash
     *
     * @return a cast-ready message payload to pass along as a string literal (including paren)
     */
    public static String createVerificationPayload(String accessKey, String secret){
        // Uses the secret mode, so the hash, timestamp and request id are all generated.
        return buildVerificationPayload(accessKey, secret, false);
    }


    /**
     * Create a verification string to send to a new chromecast sender ready for a payload.
     * @param accessKey something like anv07
     * @param secretOrToken localized secret or the secure token
     * @param usingToken Boolean, True = a secure token is passed instead of the secret
     * @return cast-ready message payload as a string literal (including paren)
     */
    public static String buildVerificationPayload(String accessKey, String secretOrToken, Boolean usingToken){
        // In secret mode api holds anvstk, anvts and anvrid; in token mode it holds only anvstk2.
        String anvStk = null;
        JSONObject api = new JSONObject();
        String timestamp;

        // usingToken is a boxed Boolean, so comparing with false unboxes it and it must not be
        // null.
        if (usingToken == false){
            //calculate the string to hash
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            RandomStringGenerator generator = new RandomStringGenerator(30);

            // The same request id and timestamp that go into the hash are sent alongside it as
            // anvrid and anvts.
            String requestId= generator.nextString();
            // Fields are joined with '|' in this fixed order, so key "k", id "r", time "5" and
            // secret "s" give "k|r|5|s"; any change in order or separator changes the hash.
            String toStk = accessKey+'|'+requestId+'|'+timestamp+'|'+secretOrToken; //45|9223372032559808512|12512432|secretsecret
            byte[] bytesOfMessage;
            MessageDigest md;
            // getBytes with no argument encodes with the platform default charset.
            bytesOfMessage = toStk.getBytes();
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Logger.logError("nll", "Md5 digest init error");
                return null;
            }
            md.update(bytesOfMessage);
            byte[] digest = md.digest();
            // The hex form is lowercased so the hash is always sent in one letter case.
            anvStk = (new String(MiscUtils.toHexString(digest))).toLowerCase();
            try {
                api.put("anvstk", anvStk);
                api.put("anvts", timestamp);
                api.put("anvrid", requestId);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError(logTag, "API object creation error");
                return null;
            }
        }
        else {
            //Build the secure token message that just needs the token
            try {
                // Token mode sends only the token, with no timestamp or request id.
                api.put("anvstk2", secretOrToken);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError(logTag, "API object creation using token error");
                return null;
            }
        }

        JSONObject user = new JSONObject();
        try {
            // The access key goes under user.anvkey in both modes.
            user.put("anvkey", accessKey);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(logTag, "user object creation error");
            return null;
        }

        JSONObject post = new JSONObject();
        try {
            post.put("api", api);
            post.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(logTag, "post object creation error");
            return null;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "verification");
            // The content is post serialised to a string, so the message nests JSON as an escaped
            // string rather than as an object.
            payload.put("content", post.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(logTag, "Unable to construct Chromecast verification payload");
            return null;
        }
        // Returned as a string ready to be sent as the cast message body.
        String payloadJson = payload.toString(); //'{"type":"verification","content":"{\"api\":{\"anvstk\":\"ca52c18f031e619fa61789c655e6e9d5\",\"anvts\":\"1399486389\",\"anvrid\":\"9223372032559808512\"},\"user\":{\"anvkey\":\"45\"}}"}'
        return payloadJson;
    }


}
