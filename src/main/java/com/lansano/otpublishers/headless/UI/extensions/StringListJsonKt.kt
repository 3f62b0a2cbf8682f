package com.lansano.otpublishers.headless.UI.extensions

import org.json.JSONArray

/**
 * Converts a list of [String]s into a [JSONArray].
 */
internal fun List<String>.toJsonArray(): JSONArray =
    JSONArray().apply {
        // Order is kept: element i of the list becomes index i of the array; an empty list gives
        // an empty array.
        this@toJsonArray.forEach { put(it) }
    }
