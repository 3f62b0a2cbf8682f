/*
 * Four video source types; the enum declares no fields or methods.
 */
package com.jalvilix.androidsdk.integration;

public enum VideoType {
    VIDEO_TYPE_MCP,
    VIDEO_TYPE_MCP_OFFLINE,
    VIDEO_TYPE_MCP_DIRECT,
    VIDEO_TYPE_URL
}
