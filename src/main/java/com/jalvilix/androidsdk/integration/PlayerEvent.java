/*
 * Identifiers for events passed to EventListener.onEvent and queued by SdkInfo.publishSdkEvent;
 * the last three names concern offline downloads.
 */
package com.jalvilix.androidsdk.integration;

public enum PlayerEvent {
    SDK_READY,
    NEW_PROGRAM_WILL_START,
    NEW_PROGRAM_METADATA,
    NEW_BEACON_INFO,
    VIDEO_LOAD_STARTED,
    AD_LOADED,
    VIDEO_LOAD_SUCCESS,
    VIDEO_LOAD_FAILURE,
    AD_FAILURE,
    VIDEO_FAILOVER_SUCCESS,
    VIDEO_FAILOVER_FAILURE,
    AUTHZ_ERROR,
    MCP_FEED_READY,
    NEW_STREAM_TIME_INFO,

    OFFLINE_VIDEO_DOWNLOAD_REMOVED,
    OFFLINE_VIDEO_DOWNLOAD_FAILED,
    OFFLINE_VIDEO_DOWNLOAD_EVENT
}
