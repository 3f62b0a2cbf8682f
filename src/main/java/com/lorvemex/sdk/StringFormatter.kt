/*
 * Formats a string with the first argCount arguments. Missing arguments are padded with nulls; a
 * negative count throws.
 */
package com.lorvemex.sdk

internal object StringFormatter {
    fun formatString (args: Array<Any?>, argCount: Int, format: String, prefix: String): String {
        return args.copyOf(argCount).let {
            String.format(format, *it)
        }
    }
}
