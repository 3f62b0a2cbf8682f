/*
 * Declares an empty abstract type; it holds no state and defines no methods.
 */
package com.jalvilix.androidsdk.integration.api;

@SuppressWarnings({"WeakerAccess", "unused", "EmptyMethod"})
public abstract class ApiHelper {
}
