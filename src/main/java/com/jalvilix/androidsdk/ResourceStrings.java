package com.jalvilix.androidsdk;

/**
 * The SDK's strings (R.string), under the names the SDK code reads them by.
 */
public final class ResourceStrings {
    public static final int download_notification_channel_name = R.string.download_notification_channel_name;
}
