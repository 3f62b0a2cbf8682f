/*
 * Wraps an AdobeExperienceManager as an AdobeCallback whose call method takes each result and does
 * nothing with it.
 */
package com.jalvilix.androidsdk.adobe;

import com.adobe.marketing.mobile.AdobeCallback;

public final class CallbackAdapter implements AdobeCallback {
    /**
     * Set once by the constructor and public, so the manager stays readable from outside.
     */
    public final AdobeExperienceManager manager;

    public CallbackAdapter(AdobeExperienceManager manager) {
        this.manager = manager;
    }

    @Override
    public void call(Object o) {

    }
}
