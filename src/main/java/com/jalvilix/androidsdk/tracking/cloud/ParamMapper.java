package com.jalvilix.androidsdk.tracking.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns metadata maps into the string maps a session sends.
 */
public class ParamMapper {
    public static HashMap<String, String> toStringMap(HashMap<String, Object> map) {
        HashMap<String, String> out = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return out;
    }
}
