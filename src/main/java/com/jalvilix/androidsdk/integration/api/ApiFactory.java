/*
 * Declares an empty abstract type with no fields, methods or behavior of its own.
 */
package com.jalvilix.androidsdk.integration.api;

@SuppressWarnings("EmptyMethod")
public abstract class ApiFactory {
}
