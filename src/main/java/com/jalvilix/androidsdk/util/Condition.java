/*
 * Callback that maps one argument to a result object; polling callers treat the result as a
 * Boolean.
 */
package com.jalvilix.androidsdk.util;

public interface Condition {
    public Object check(Object o);
}
