/*
 * Public no-argument subclass of ApiFactory that adds nothing of its own.
 */
package com.jalvilix.androidsdk.integration.playback;

import com.jalvilix.androidsdk.integration.api.ApiFactory;

public class AnalyticsApi extends ApiFactory {

    public AnalyticsApi() {
        super();
    }

}
