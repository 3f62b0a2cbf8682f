package com.jalvilix.androidsdk.adobe;

import android.os.Bundle;

import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.EventListener;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the default custom metadata manager for Adobe Video plugin. It can be extended to create custom behaviour for the Video plugin
 */
public class DefaultCustomMetadataManager implements EventListener {

    private HashMap<String, String> fallbackMetadata = new HashMap<String, String>();
    private HashMap<String, String> secondaryMetadata = new HashMap<String, String>();
    private HashMap<String, String> primaryMetadata = new HashMap<String, String>();
    protected JSONObject customJson;
    private JSONObject derivedMetadata = new JSONObject();

    public DefaultCustomMetadataManager() {
        Logger.logDebug("DefaultAdobeExperienceCustomMetadataManager", "Creating default custom handler.");

    }

    /**
     * Resolve HashMap with key,value replace values with macros.
     */
    private HashMap<String, String> resolveMetadata(HashMap<String, String> map) {
        // A fresh map is built on each call, so callers never see the stored map itself.
        HashMap<String, String> result = new HashMap<String, String>();
        MacroManager macroManager = MacroManager.getInstance();

        if (map != null) {
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (macroManager != null) {
                    // Values from the config mapping are macro-expanded; when MacroManager has no
                    // instance they pass through unchanged.
                    value = macroManager.replaceMacros(value);
                }
                result.put(key, value);
            }

        }
        // Entries from customJson are added after the mapped ones, so on a duplicate key the
        // customJson value wins and is never macro-expanded.
        if (customJson != null) {
            Iterator keyIterator = customJson.keys();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                result.put(key, customJson.optString(key));
            }
        }

        return result;
    }

    /**
     * Turns a config mapping into key/value pairs. A value that names a key in derivedMetadata is
     * replaced by that key's value, and entries that end up empty are dropped.
     */
    private HashMap<String, String> parseMetadata(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator keyIterator = json.keys();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            String value = json.optString(key);

            //check if we have any mapping in derivedMetadata map
            if (derivedMetadata.optString(value, null) != null) {
                value = derivedMetadata.optString(value, null);
            }
            // An empty result, whether from config or from the derived lookup, leaves the key out
            // entirely rather than storing "".
            if (value.length() == 0) {
                continue;

            }
            map.put(key, value);
        }
        return map;

    }

    /**
     * Rebuilds all three maps from config against the current derivedMetadata, so it must run
     * after derivedMetadata is replaced.
     */
    private void reload() {
        fallbackMetadata.clear();
        primaryMetadata.clear();
        secondaryMetadata.clear();

        if (JalvilixConfig.getInstance().adobeConfig.videoContext != null) {
            primaryMetadata = parseMetadata(JalvilixConfig.getInstance().adobeConfig.videoContext);
        }

        if (JalvilixConfig.getInstance().adobeConfig.adContext != null) {
            secondaryMetadata = parseMetadata(JalvilixConfig.getInstance().adobeConfig.adContext);
        }

        if (JalvilixConfig.getInstance().adobeConfig.chapterContext != null) {
            fallbackMetadata = parseMetadata(JalvilixConfig.getInstance().adobeConfig.chapterContext);
        }

    }

    @Override
    public boolean onEvent(PlayerEvent event, String eventName, Bundle b) {
        if (event == PlayerEvent.VIDEO_LOAD_SUCCESS) {
            try {
                if (b.getString("videoJson") == null) {
                    return false;
                }
                // JSONException from malformed videoJson is caught below and leaves earlier state
                // unchanged.
                JSONObject videoJson = new JSONObject(b.getString("videoJson"));
                JSONObject deriveMeta = null;
                if (videoJson.optJSONObject("derived_metadata") != null) {
                    deriveMeta = videoJson.optJSONObject("derived_metadata");
                }
                // Without derived_metadata, the previous derived values and maps are kept as they
                // are.
                if (deriveMeta != null) {
                    synchronized (this) {
                        this.derivedMetadata = deriveMeta;
                    }
                    reload();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (event == PlayerEvent.NEW_PROGRAM_METADATA) {
            try {
                // A missing metaDataString reads as "", which makes the JSONObject constructor
                // throw, which is caught below.
                JSONObject json = new JSONObject(b.getString("metaDataString", ""));
                // Metadata may be wrapped in an "event" object; when present, derived_metadata is
                // read from inside it.
                if (json.optJSONObject("event") != null) {
                    json = json.optJSONObject("event");
                }
                JSONObject deriveMeta = null;
                if (json.optJSONObject("derived_metadata") != null) {
                    deriveMeta = json.optJSONObject("derived_metadata");
                }

                if (deriveMeta != null) {
                    synchronized (this) {
                        this.derivedMetadata = deriveMeta;
                    }
                    reload();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Always returns false, for every event.
        return false;
    }

//Mapping Logic
    //1.. first check if a mapping value is provided
    //2. if so, check if any mapping derived value is there in json "derived_metadata"
    //3. if not then use default value.
    public String resolveMapping(JalvilixConfig.AdobeMapping mapping, String key) {
        // The key is the default returned when the mapping has no value or it expands to an empty
        // string.
        String result = key;
        String value = mapping.getValue();
        if (value == null || value.length() == 0) {
            return result;
        }
        // A mapping value that names a derived_metadata key is swapped for that key's value before
        // macro expansion.
        String deriveValue = derivedMetadata.optString(value, null);
        if (deriveValue != null) {
            value = deriveValue;
        }
        if (MacroManager.getInstance() == null) {
            result = value;
        } else if (!MacroManager.getInstance().replaceMacros(value).isEmpty()) {
            result = MacroManager.getInstance().replaceMacros(value);
        }
        return result;
    }

    /**
     * This function can be subclassed, and is called any time something from
     * the primary metadata map is expected.  It can return primary metadata that
     * it created, that was passed in, or a combintation thereof.
     */
    public HashMap<String, String> getPrimaryMetadata() {
        // A config override replaces the mapped metadata outright, skipping macros and customJson;
        // the cast assumes the override is a HashMap.
        Map<String, String> configPrimaryMeta = JalvilixConfig.getInstance().adobeConfig.primaryMetadataOverride;
        if (configPrimaryMeta != null) {
            return (HashMap<String, String>) configPrimaryMeta;

        }
        return resolveMetadata(this.primaryMetadata);

    }

    /**
     * This function can be subclassed, and is called whenever something from
     * the secondary metadata map is expected.  It can return secondary metadata
     * that it created, that was passed in, or a combintation thereof.
     */
    public HashMap<String, String> getSecondaryMetadata() {
        // Secondary metadata has no config override, unlike primary and fallback.
        return resolveMetadata(this.secondaryMetadata);
    }

    /**
     * This function can be subclassed, and is called any time something from
     * the tertiary (fallback) metadata map is expected.  It can return tertiary
     * metadata that it created, that was passed in, or a combintation thereof.
     */
    public HashMap<String, String> getFallbackMetadata() {
        Map<String, String> configFallBackMeta = JalvilixConfig.getInstance().adobeConfig.fallbackMetadataOverride;
        if (configFallBackMeta != null) {
            return (HashMap<String, String>) configFallBackMeta;

        }
        return resolveMetadata(this.fallbackMetadata);

    }
}
