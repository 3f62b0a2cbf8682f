/*
 * Declares an empty abstract base type that carries no state and no operations.
 */
package com.jalvilix.androidsdk.integration.api;

@SuppressWarnings({"EmptyMethod", "WeakerAccess", "SameReturnValue"})
public abstract class SdkBase {
}
