package com.jalvilix.androidsdk.util;

import java.util.Locale;

/**
 * A config key has two forms: the primary snake_case form ("server_url") and the secondary
 * camelCase form ("serverUrl").
 */
public class KeyUtils {

    public static boolean isPrimaryKey(String key) {
        return key.indexOf('_') > 0 && key.equals(key.toLowerCase(Locale.US));
    }

    public static boolean isSecondaryKey(String key) {
        return key.indexOf('_') < 0 && Character.isLowerCase(key.charAt(0))
                && !key.equals(key.toLowerCase(Locale.US));
    }

    public static String toPrimaryKey(String key) {
        StringBuilder out = new StringBuilder();
        for (char c : key.toCharArray()) {
            if (Character.isUpperCase(c)) {
                out.append('_').append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String toSecondaryKey(String key) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : key.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
