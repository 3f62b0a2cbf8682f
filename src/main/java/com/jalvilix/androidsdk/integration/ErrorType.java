/*
 * Error categories, each carrying a fixed negative integer code that getCode returns; the
 * restriction kinds use -201 through -205.
 */
package com.jalvilix.androidsdk.integration;

public enum ErrorType {
    JALVILIX_HOMEZIP_RESTRICTION(-201),
    JALVILIX_GEOZIP_RESTRICTION(-202),
    JALVILIX_MVPD_RESTRICTION(-203),
    JALVILIX_CHANNEL_RESTRICTION(-204),
    JALVILIX_DEVICE_RESTRICTION(-205),
    BACKEND_ERROR(-401),
    DEVELOPER(-301),
    NETWORK_FAILURE(-999),
    GENERIC(-1)
    ;

    private int errCode;

    ErrorType(int code) {
        errCode = code;
    }

    public int getCode() {
        return errCode;
    }
}
