/*
 * Unit of work with no arguments and no result.
 */
package com.jalvilix.androidsdk.util;

public interface Task {
    public void execute ();
}
