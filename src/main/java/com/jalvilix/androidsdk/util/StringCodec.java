package com.jalvilix.androidsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the ad JSON carried by the stream cue tags of a playlist.
 */
public class StringCodec {

    /**
     * The plain cue: the JSON text, without the quotes of a quoted attribute value.
     */
    public static String decodeStreamCue(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * The encoded cue: Base64 of the JSON text. Null when the value is not Base64.
     */
    public static String decodeSecureStreamCue(String value) {
        String text = decodeStreamCue(value);
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
