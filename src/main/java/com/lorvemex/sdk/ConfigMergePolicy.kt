/*
 * Picks one of two optional values according to a named policy and never combines their contents;
 * several policies share the same rule.
 */
package com.lorvemex.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConfigMergePolicy {
    @SerialName("cdnAppendedInApp")
    CDNAppendedByInApp,

    @SerialName("cdnMutatedByInApp")
    CDNMutatedByInApp,

    @SerialName("cdnOverwrittenByInApp")
    CDNOverwrittenByInApp,

    @SerialName("inApp")
    InApp,

    @SerialName("inAppAppendedCDN")
    InAppAppendedByCDN,

    @SerialName("inAppMutatedByCDN")
    InAppMutatedByCDN,

    @SerialName("inAppOverwrittenByCDN")
    InAppOverwrittenByCDN,
    ;

    companion object {
        fun <T> merge(policy: ConfigMergePolicy, first: T?, second: T?): T? = when(policy) {
            InApp -> first

            CDNOverwrittenByInApp ->
                if (first != null) first else second

            InAppOverwrittenByCDN ->
                if (second != null) second else first

            // InAppMutatedByCDN gives null whenever first is null and otherwise prefers second.
            // CDNMutatedByInApp gives null whenever second is null and otherwise prefers first.
            InAppMutatedByCDN ->
                if (first == null) null else if (second == null) first else second

            CDNMutatedByInApp ->
                if (second == null) null else if (first != null) first else second

            // Same rule as CDNOverwrittenByInApp; CDNAppendedByInApp below matches
            // InAppOverwrittenByCDN.
            InAppAppendedByCDN ->
                if (first != null) first else second

            CDNAppendedByInApp ->
                if (second == null) first else second
        }
    }
}
