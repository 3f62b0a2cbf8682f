/*
 * Four authorization error constants; the enum declares no fields or methods.
 */
package com.jalvilix.androidsdk.integration;

public enum AuthzError {
    AUTHZ_BACKEND_FAILURE,
    AUTHZ_TVE_HOME_ZIP,
    AUTHZ_TVE_GEO_ZIP,
    AUTHZ_DEVICE_RESTRICTION,
};
