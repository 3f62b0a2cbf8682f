package com.lorvemex.sdk

import com.lorvemex.sdk.JsonSerializers.JsonCodecs
import com.lorvemex.sdk.JsonSerializers.PropertyIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Serialized keys are dotted paths such as "global.propertyId", so the Kotlin property names never
 * reach the JSON. The constructor is private, so instances come from create or from
 * deserialization.
 */
@Serializable
class Settings private constructor(
    @Serializable(PropertyIdSerializer::class) @SerialName("global.propertyId") val propertyId: PropertyId,
    @SerialName("inApp.enable.rate") val inAppEnableRate: Double? = null,
    @SerialName("inWebView.adReporter.enabled") val inWebViewAdReporterEnabled: JsonElement? = null,
    @SerialName("inWebView.debug.enabled") val inWebViewDebugEnabled: JsonElement? = null,
    @SerialName("inWebView.debug.forceBlock.onLoad") val inWebViewDebugForceBlockOnLoad: JsonElement? = null,
) {
    companion object {
        /**
         * Returns a failed result when PropertyId.create rejects the id; the other inputs are not
         * checked. Null booleans are passed to json.booleanToJsonPrimitive as is.
         */
        fun create(
            propertyId: String,
            inAppEnableRate: Double?,
            inWebViewAdReporterEnabled: Boolean?,
            inWebViewDebugEnabled: Boolean?,
        ): Result<Settings, LorvemexException> {
            // map builds a Settings only on a valid id, so no instance exists without a valid
            // PropertyId.
            return PropertyId.create(propertyId).map { propertyId ->
                Settings(
                    propertyId = propertyId,
                    inAppEnableRate = inAppEnableRate,
                    inWebViewAdReporterEnabled = JsonCodecs.booleanToJsonPrimitive(inWebViewAdReporterEnabled),
                    inWebViewDebugEnabled = JsonCodecs.booleanToJsonPrimitive(inWebViewDebugEnabled),
                    inWebViewDebugForceBlockOnLoad = JsonCodecs.booleanToJsonPrimitive(inWebViewDebugEnabled),
                )
            }
        }
    }
}
