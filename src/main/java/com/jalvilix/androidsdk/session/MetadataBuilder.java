package com.jalvilix.androidsdk.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the fields of a cloud analytics session and builds the parameters of each event from
 * the groups it asks for.
 */
public class MetadataBuilder {
    private final HashMap<String, String> fields = new HashMap<>();
    private final HashMap<String, String> metadata = new HashMap<>();
    private final HashMap<String, String> adMetadata = new HashMap<>();
    private final HashMap<String, String> program = new HashMap<>();
    private final JSONObject content = new JSONObject();
    private final JSONObject linear = new JSONObject();

    public void init(String trackerId, String bundleId) {
        fields.put("tracker_id", trackerId);
        fields.put("bundle_id", bundleId);
    }

    public void putField(String key, String value) {
        fields.put(key, value);
    }

    public void addContent(HashMap<String, String> map) {
        putAll(content, map);
    }

    public void addMetadata(HashMap<String, String> map) {
        metadata.putAll(map);
    }

    public void addAdMetadata(HashMap<String, String> map) {
        adMetadata.putAll(map);
    }

    public void addLinear(HashMap<String, String> map) {
        putAll(linear, map);
    }

    public void addProgram(HashMap<String, String> map) {
        program.putAll(map);
    }

    public JSONObject getContent() {
        return content;
    }

    public JSONObject getLinear() {
        return linear;
    }

    /**
     * The content metadata with the given playback fields on top.
     */
    public HashMap<String, String> mergePlaybackFields(HashMap<String, String> playbackFields) {
        HashMap<String, String> merged = new HashMap<>(metadata);
        merged.putAll(playbackFields);
        return merged;
    }

    /**
     * The session fields, content, ad, linear and program groups that are asked for, then each
     * additional map, later entries replacing earlier ones.
     */
    public HashMap<String, String> build(ArrayList<HashMap<String, String>> additional, boolean session,
                                         boolean withContent, boolean withAd, boolean withLinear, boolean withProgram) {
        HashMap<String, String> params = new HashMap<>();
        if (session) {
            params.putAll(fields);
        }
        if (withContent) {
            putAll(params, content);
        }
        if (withAd) {
            params.putAll(adMetadata);
        }
        if (withLinear) {
            putAll(params, linear);
        }
        if (withProgram) {
            params.putAll(program);
        }
        if (additional != null) {
            for (HashMap<String, String> map : additional) {
                params.putAll(map);
            }
        }
        return params;
    }

    private static void putAll(JSONObject json, HashMap<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException ignored) {
            }
        }
    }

    private static void putAll(HashMap<String, String> map, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
    }
}
