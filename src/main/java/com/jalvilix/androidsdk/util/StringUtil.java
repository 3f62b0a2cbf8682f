package com.jalvilix.androidsdk.util;

/**
 * Text fetches with a timeout, and truncation.
 */
public class StringUtil {

    /**
     * One GET with the given connect and read timeout; null on any failure.
     */
    public static String fetchText(String url, int timeoutMs) {
        return HttpUtil.fetchTextWithTimeouts(url, 1, timeoutMs, timeoutMs);
    }

    /**
     * Fetches on a new thread and hands the text, or null on failure, to callback.check on that
     * thread.
     */
    public static void downloadString(final String url, final int timeoutMs, final Condition callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.check(fetchText(url, timeoutMs));
            }
        }).start();
    }

    /**
     * The first maxLength characters of text; null stays null.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
