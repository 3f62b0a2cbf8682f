/*
 * Wraps a version string with a custom serializer; of accepts any string unchecked, and DEFAULT
 * stays internal.
 */
package com.lorvemex.sdk

import kotlinx.serialization.Serializable

@Serializable(with = JsonSerializers.IntegrationScriptVersionSerializer::class)
class IntegrationScriptVersion private constructor(val version: String) {
    companion object {
        fun of(value: String): IntegrationScriptVersion {
            return IntegrationScriptVersion(value)
        }

        internal val DEFAULT = IntegrationScriptVersion("000000000000")
    }
}
