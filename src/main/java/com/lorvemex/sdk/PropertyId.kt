/*
 * Wraps a property id string that must pass a regex check. create runs validate and wraps the
 * string only on success, and failures come back as LorvemexException values inside Result rather
 * than as thrown exceptions. fromChecked skips the check entirely.
 */
package com.lorvemex.sdk

import kotlinx.serialization.Serializable

@Serializable(with = JsonSerializers.PropertyIdSerializer::class)
class PropertyId private constructor(val value: String) {
    companion object {
        fun validate(string: String): Result<Done, LorvemexException> {
            // The pattern is compiled on every call, and a compile failure gives
            // PropertyIdCheckException instead of a format error.
            val compiled = JsonSerializers.JsonCodecs.compileRegex("^[0-9a-zA-Z-_]{27}\$")
            return when (compiled) {
                is Result.Success -> {
                    // matches() needs the whole string to fit, so 27 allowed characters pass while
                    // 26 or 28 fail.
                    if (compiled.value.matcher(string).matches()) {
                        Result.Success(Done)
                    } else {
                        Result.Failure(LorvemexException.PropertyIdFormatException(string))
                    }
                }
                is Result.Failure -> {
                    Result.Failure(LorvemexException.PropertyIdCheckException(string, compiled.error.description))
                }
            }
        }

        fun create(string: String): Result<PropertyId, LorvemexException> {
            return when (val validated = PropertyId.validate(string)) {
                is Result.Success -> Result.Success(PropertyId(string))
                is Result.Failure -> {
                    // Either validate failure is rewrapped with its inner description.
                    Result.Failure(LorvemexException.PropertyIdCreationException(string, validated.error.description))
                }
            }
        }

        internal fun fromChecked(checkedString: String): PropertyId {
            return PropertyId(checkedString)
        }
    }
}
