/*
 * Wraps android.util.Log under the tag prefix "[ANVT]". Debug and error messages are split into
 * fixed-size pieces. Error logs first report the caller's location. Info messages are also
 * forwarded to one registered player before they are logged at debug level.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.player.JalvilixPlayer;

/**
 * Logging gated by JalvilixConfig.logLevel: a level is printed when its ordinal is at least
 * logLevel.
 */
public class Logger {
    /**
     * Debug and error messages are split into pieces of this many characters, and each piece is
     * logged with its own Log call.
     */
    private static int maxChunkSize = 2000;
    private static JalvilixPlayer listener;

    public static void logDebug(String tag, String msg) {
        if (JalvilixConfig.LogLevel.debug.ordinal() < JalvilixConfig.logLevel) {
            return;
        }
        // A 4500-character message gives i = 0, 1 and 2, which log characters [0, 2000), [2000,
        // 4000) and [4000, 4500).
        for (int i = 0; i <= msg.length() / maxChunkSize; i++) {
            int start = i * maxChunkSize;
            int end = (i + 1) * maxChunkSize;
            end = end > msg.length() ? msg.length() : end;

            Log.d(tag, "[ANVT] " + msg.substring(start, end));
        }
    }

    public static void logError(String tag, String msg) {
        if (JalvilixConfig.LogLevel.error.ordinal() < JalvilixConfig.logLevel) {
            return;
        }
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Logs the class, file and line taken from stack frame index 3, a fixed depth counted from
        // this method.
        Log.e(tag, "[ANVT] DEBUG at "+ste[3].getClassName()+"("+ste[3].getFileName()+":"+ste[3].getLineNumber()+") \n");
        for (int i = 0; i <= msg.length() / maxChunkSize; i++) {
            int start = i * maxChunkSize;
            int end = (i + 1) * maxChunkSize;
            end = end > msg.length() ? msg.length() : end;

            Log.e(tag, "[ANVT] " + msg.substring(start, end));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (JalvilixConfig.LogLevel.info.ordinal() < JalvilixConfig.logLevel) {
            return;
        }

        // The listener receives the message before the debug logging below. logDebug then applies
        // its own level check as well.
        if (listener != null)
            listener.printDebug(msg);

        logDebug(tag, msg);
    }

    public static void setListener(JalvilixPlayer _listener) {
        listener = _listener;
        // Logging the SDK user agent here means the new listener receives it straight away,
        // provided the info level is enabled.
        logInfo("Jalvilix SDK", SdkInfo.getUserAgent());
    }

    public static void logWarning(String tag, String msg) {
        if (JalvilixConfig.LogLevel.warning.ordinal() < JalvilixConfig.logLevel) {
            return;
        }
        // Warnings are not split into pieces.
        Log.w(tag, "[ANVT] " + msg);
    }
}
