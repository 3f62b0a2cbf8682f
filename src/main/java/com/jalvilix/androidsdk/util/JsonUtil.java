package com.jalvilix.androidsdk.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for timed stream metadata.
 */
public class JsonUtil {

    /**
     * A copy of json in which every string value that holds a JSON object (such as an event
     * message keyed by its scheme) is replaced by that object's own keys.
     */
    public static JSONObject normalize(JSONObject json) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            JSONObject inner = null;
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                try {
                    inner = new JSONObject((String) value);
                } catch (JSONException notJson) {
                    inner = null;
                }
            }
            if (inner == null) {
                out.put(key, value);
            } else {
                Iterator<String> innerKeys = inner.keys();
                while (innerKeys.hasNext()) {
                    String innerKey = innerKeys.next();
                    out.put(innerKey, inner.get(innerKey));
                }
            }
        }
        return out;
    }
}
