package com.jalvilix.androidsdk.tracking.cloud;

import com.jalvilix.androidsdk.util.Logger;

/**
 * Cloud video analytics logging through the SDK Logger; notices log at info level.
 */
public class CvaLogger {
    public static void debug(String tag, String msg) {
        Logger.logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger.logInfo(tag, msg);
    }

    public static void notice(String tag, String msg) {
        Logger.logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger.logWarning(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.logError(tag, msg);
    }
}
