/*
 * Wraps one verification JSON object and reads its js_resource array, params and vendor lazily,
 * caching each on first access. getFrameworkResource searches the resources for a case-insensitive
 * api_framework match, and getResourceUrl builds a URL from that entry's url.
 */
package com.jalvilix.androidsdk.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to team with VastAd
 */
public class Verification {

    private JSONObject json;
    private JSONArray jsResources;
    private String vendor;
    private String params;

    public Verification(JSONObject verificationJson) {
        this.json = verificationJson;
    }

    /**
     * Return the js resource object whose api_framework matches, or an empty object.
     */
    public JSONObject getFrameworkResource(String framework) {
        // Calling the getter first fills the cached field, which the loop then reads directly;
        // with no match or no array, an empty object is returned.
        if (this.getJsResources() != null) {
            for (int i=0; i < jsResources.length(); i++) {
                JSONObject o = jsResources.optJSONObject(i);
                if (o.optString("api_framework","").equalsIgnoreCase(framework)) {
                    return o;
                }
            }
        }
        return new JSONObject();
    }

    public JSONArray getJsResources() {
        if (jsResources == null) {
            if (json != null) {
                jsResources = json.optJSONArray("js_resource");
            }
        }
        return jsResources;
    }

    public String getParams() {
        if (params == null) {
            if (json != null) {
                // With null JSON the field stays null and is retried on each call; otherwise a
                // missing key caches an empty string.
                params = json.optString("params","");
            }
        }
        return params;
    }

    public URL getResourceUrl(String framework) throws MalformedURLException {
        JSONObject o = getFrameworkResource(framework);
        // An unmatched framework yields an empty url string, which the URL constructor rejects
        // with MalformedURLException.
        return new URL(o.optString("url",""));
    }

    public JSONObject toJson() {
        return json;
    }

    public String getVendor() {
        if (vendor == null) {
            if (json != null) {
                vendor = json.optString("vendor", "");
            }
        }
        return vendor;
    }
}
