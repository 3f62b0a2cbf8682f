package com.lorvemex.sdk

import kotlinx.serialization.Serializable

@Serializable(with = Serialization.PropertyIdSerializer::class)
class PropertyId private constructor(val value: String) {
    companion object {
        fun validate(string: String): ValidatedResult<Valid, SdkError> {
            // Requires exactly 27 characters from letters, digits, '-' and '_'; for example a
            // 26-character id fails. The pattern is compiled again on every call.
            val compiled = Serialization.PatternCompiler.compileRegex("^[0-9a-zA-Z-_]{27}\$")
            return when (compiled) {
                is ValidatedResult.Success -> {
                    if (compiled.value.matcher(string).matches()) {
                        ValidatedResult.Success(Valid)
                    } else {
                        ValidatedResult.Failure(SdkError.PropertyIdFormat(string))
                    }
                }
                is ValidatedResult.Failure -> {
                    ValidatedResult.Failure(SdkError.PropertyIdRegex(string, compiled.error.description))
                }
            }
        }

        fun create(string: String): ValidatedResult<PropertyId, SdkError> {
            // Only strings that pass validate() get wrapped, and any failure reason is carried
            // into PropertyIdInvalid.
            return when (val validated = PropertyId.validate(string)) {
                is ValidatedResult.Success -> ValidatedResult.Success(PropertyId(string))
                is ValidatedResult.Failure -> {
                    ValidatedResult.Failure(SdkError.PropertyIdInvalid(string, validated.error.description))
                }
            }
        }

        /**
         * Skips validation, so callers must pass a string already known to match the 27-character
         * format.
         */
        internal fun fromChecked(checkedString: String): PropertyId {
            return PropertyId(checkedString)
        }
    }
}
