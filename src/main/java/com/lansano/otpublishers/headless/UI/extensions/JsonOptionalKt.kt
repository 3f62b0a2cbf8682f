package com.lansano.otpublishers.headless.UI.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gets a [Int] / [String] / [JSONArray] / [Boolean] from this [JSONObject]. If such a value does not exists
 * or is of the wrong type, the given [default] value will be returned
 */
internal fun JSONObject.getIntOrDefault(key: String, default: Int): Int =
    try { getInt(key) } catch (ignored: Exception) { default }

/**
 * Gets a [Int] / [String] / [JSONArray] / [Boolean] from this [JSONObject]. If such a value does not exists
 * or is of the wrong type, the given [null] will be returned
 */
internal fun JSONObject.getStringOrNull(key: String): String? = try { getString(key) } catch (ignored: Exception) { null }

/**
 * Gets a [Int] / [String] / [JSONArray] / [Boolean] from this [JSONObject]. If such a value does not exists
 * or is of the wrong type, the given [default] value will be returned
 */
internal fun JSONObject?.getStringOrDefault(key: String, default: String = ""): String = this?.let {
    // A null receiver, missing key or failed lookup all yield default, so callers never get an
    // exception.
    try { getString(key) } catch (ignored: Exception) { default }
} ?: default

/**
 * Gets a [Int] / [String] / [JSONArray] / [Boolean] from this [JSONObject]. If such a value does not exists
 * or is of the wrong type, the given [default] value will be returned
 */
internal fun JSONObject.getJsonArrayOrDefault(
    key: String,
    default: JSONArray = JSONArray()
): JSONArray = try { getJSONArray(key) } catch (ignored: Exception) { default }

/**
 * Gets a [Int] / [String] / [JSONArray] / [Boolean] from this [JSONObject]. If such a value does not exists
 * or is of the wrong type, the given [default] value will be returned
 */
internal fun JSONObject?.getBooleanOrDefault(key: String, default: Boolean = false): Boolean = this?.let {
    // getBoolean also accepts the strings "true" and "false"; any other value returns default.
    try { getBoolean(key) } catch (ignored: Exception) { default }
} ?: default
