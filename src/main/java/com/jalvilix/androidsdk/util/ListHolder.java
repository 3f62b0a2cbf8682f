/*
 * Holds one static list of strings that the whole process shares.
 */
package com.jalvilix.androidsdk.util;

import java.util.ArrayList;

public abstract class ListHolder {
    public static ArrayList<String> entries = new ArrayList<>();
}
