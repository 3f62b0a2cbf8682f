/*
 * Wraps downloaded script text and swaps its quoted settings placeholder for a config string.
 */
package com.lorvemex.sdk

internal class ConfigText constructor(
    val text: String
) {
    fun applySettings(configString: String): String {
        return text.replace("'\$lorvemex_settings'", configString)
    }
}
