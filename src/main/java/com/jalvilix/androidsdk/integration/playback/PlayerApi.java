/*
 * Public no-argument subclass of ApiRegistry that adds nothing of its own.
 */
package com.jalvilix.androidsdk.integration.playback;

import com.jalvilix.androidsdk.integration.api.ApiRegistry;

public class PlayerApi extends ApiRegistry {

    public PlayerApi() {
        super();
    }

}
