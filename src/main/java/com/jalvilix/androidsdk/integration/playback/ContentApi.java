/*
 * Public no-argument subclass of ApiHelper that adds nothing of its own.
 */
package com.jalvilix.androidsdk.integration.playback;

import com.jalvilix.androidsdk.integration.api.ApiHelper;

public class ContentApi extends ApiHelper {

    public ContentApi() {
        super();
    }

}
