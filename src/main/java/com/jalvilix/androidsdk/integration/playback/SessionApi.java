/*
 * Public no-argument subclass of SdkBase that adds nothing of its own.
 */
package com.jalvilix.androidsdk.integration.playback;

import com.jalvilix.androidsdk.integration.api.SdkBase;

public class SessionApi extends SdkBase {

    public SessionApi() {
        super();
    }

}
