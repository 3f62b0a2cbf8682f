package com.lansano.otpublishers.headless.Internal.Log;

import android.util.Log;

/**
 * The consent UI's logger.
 */
public final class OTLogger {
    private OTLogger() {
    }

    /** Logs a debug line under the caller's tag. */
    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }
}
