/*
 * Serializes SDK settings to JSON for a WebView and attaches a bridge script to the result. Most
 * settings are opaque JsonElement values that pass through unchanged. metricsServer and propertyId
 * are required and use custom serializers. buildNativeConfig encodes the object, round-trips it
 * through JsonCodecs bytes, then splices the interfaceToNative script in before the closing brace.
 * Failures are reported as Result.Failure values.
 */
package com.lorvemex.sdk

import com.lorvemex.sdk.JsonSerializers.JsonCodecs
import com.lorvemex.sdk.JsonSerializers.json
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

@Serializable
internal class ConfigInWebView(
    val adProviders: JsonElement? = null,
    @SerialName("adReporter_enabled")
    val adReporterEnabled: JsonElement? = null,
    @SerialName("debug_enabled")
    val debugEnabled: JsonElement? = null,
    @SerialName("debug_forceBlock_immediate")
    val debugForceBlockImmediate: JsonElement? = null,
    @SerialName("debug_forceBlock_onLoad")
    val debugForceBlockOnLoad: JsonElement? = null,
    @SerialName("debug_propertyId_allowTestAccount")
    val debugPropertyIdAllowTestAccount: Boolean? = null,
    val enabled: JsonElement? = null,
    @SerialName("errors_reportGeneric")
    val errorsReportGeneric: JsonElement? = null,
    @SerialName("errors_reportSpecific")
    val errorsReportSpecific: JsonElement? = null,
    @SerialName("exclusion_scanning_rules")
    val exclusionScanningRules: JsonElement? = null,
    @SerialName("malware_passback_variables")
    val malwarePassbackVariables: JsonElement? = null,
    @SerialName("malware_scanning_rules")
    val malwareScanningRules: JsonElement? = null,
    @Serializable(with = JsonSerializers.UrlSerializer::class)
    val metricsServer: URL,
    @SerialName("mraid_autoCloseInterstitials")
    val mraidAutoCloseInterstitials: JsonElement? = null,
    @Serializable(with = JsonSerializers.PropertyIdSerializer::class)
    val propertyId: PropertyId,
    @SerialName("sampling_creative_rate")
    val samplingCreativeRate: JsonElement? = null,
    @SerialName("scanning_enabled")
    val scanningEnabled: JsonElement? = null,
    @Transient val interfaceToNative: NativeScriptBuilder = NativeScriptBuilder.BridgeScriptFactory.create(false),
) {
    companion object {
        /**
         * Sets every field except debugForceBlockImmediate and debugPropertyIdAllowTestAccount,
         * which stay null. Unlike the constructor, it requires the bridge builder to be passed
         * explicitly.
         */
        fun create(
            adProviders: JsonElement?,
            adReporterEnabled: JsonElement?,
            debugEnabled: JsonElement?,
            debugForceBlockOnLoad: JsonElement?,
            enabled: JsonElement?,
            errorsReportGeneric: JsonElement?,
            errorsReportSpecific: JsonElement?,
            exclusionScanningRules: JsonElement?,
            malwarePassbackVariables: JsonElement?,
            malwareScanningRules: JsonElement?,
            metricsServer: URL,
            mraidAutoCloseInterstitials: JsonElement?,
            propertyId: PropertyId,
            samplingCreativeRate: JsonElement?,
            scanningEnabled: JsonElement?,
            interfaceToNative: NativeScriptBuilder,
        ) = ConfigInWebView(
            adProviders = adProviders,
            adReporterEnabled = adReporterEnabled,
            debugEnabled = debugEnabled,
            debugForceBlockOnLoad = debugForceBlockOnLoad,
            enabled = enabled,
            errorsReportGeneric = errorsReportGeneric,
            errorsReportSpecific = errorsReportSpecific,
            exclusionScanningRules = exclusionScanningRules,
            malwarePassbackVariables = malwarePassbackVariables,
            malwareScanningRules = malwareScanningRules,
            metricsServer = metricsServer,
            mraidAutoCloseInterstitials = mraidAutoCloseInterstitials,
            propertyId = propertyId,
            samplingCreativeRate = samplingCreativeRate,
            scanningEnabled = scanningEnabled,
            interfaceToNative = interfaceToNative,
        )
    }

    fun buildNativeConfig(): Result<String, LorvemexException> {
        // Encode errors become EncodingException, whether stringToBytes returns them or they are
        // thrown; a thrown exception with no message gives an empty description. Below they are
        // wrapped again, so callers see InWebViewConfigGenerationException with the same
        // description.
        val bytesResult = try {
            with(JsonCodecs) {
                stringToBytes(json.encodeToString(
                    json.serializersModule.serializer<ConfigInWebView>(), this@ConfigInWebView))
            }.mapError { LorvemexException.EncodingException(it.description) }
        } catch (e: Throwable) {
            Result.Failure(LorvemexException.EncodingException(e.message ?: ""))
        }
        return when (bytesResult) {
            is Result.Success -> {
                // The bytes are decoded back to a string so the splice works on the text as
                // JsonCodecs decodes it; a decode failure is reported as
                // InWebViewConfigGenerationException.
                val string = with(JsonCodecs) { bytesToString(bytesResult.value) }
                when (string) {
                    is Result.Success -> {
                        val str = string.value
                        //insert "interface_toNative" before last '}'
                        val lastBracketIndex = str.lastIndexOf("}")
                        // A missing '}' means the text is not an object, and the whole string is
                        // reported with the error.
                        if (lastBracketIndex == -1) Result.Failure(LorvemexException.InWebViewConfigBracketException(str))
                        else {
                            val breakIndex: Int = lastBracketIndex
                            val script = interfaceToNative.script
                            val splitFirst = str.substring(0, breakIndex)
                            val splitSecond = str.substring(breakIndex)
                            // For example, {"metricsServer":"u","propertyId":"p"} becomes
                            // {"metricsServer":"u","propertyId":"p", "interface_toNative": S},
                            // with the script S inserted as raw, unquoted text. The leading comma
                            // always follows a field, because metricsServer and propertyId have no
                            // defaults and so are always encoded.
                            Result.Success(splitFirst + ", \"interface_toNative\": $script" + splitSecond)
                        }
                    }
                    is Result.Failure ->
                        Result.Failure(LorvemexException.InWebViewConfigGenerationException(string.error.description))
                }
            }
            is Result.Failure ->
                Result.Failure(LorvemexException.InWebViewConfigGenerationException(bytesResult.error.description))
        }
    }
}
