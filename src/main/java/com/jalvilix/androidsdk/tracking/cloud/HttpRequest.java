package com.jalvilix.androidsdk.tracking.cloud;

import com.jalvilix.androidsdk.util.HttpUtil;

/**
 * Plain GET for the cloud analytics config.
 */
public class HttpRequest {
    /**
     * The response text, or null when the request fails.
     */
    public static String get(String url) {
        return HttpUtil.fetchText(url, 1);
    }
}
