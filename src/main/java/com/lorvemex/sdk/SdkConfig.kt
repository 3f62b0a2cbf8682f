/*
 * Assembles the runtime SDK configuration from user settings and a downloaded config selection.
 * SdkConfigFactory.create maps the selection's raw JSON values into constructor arguments and
 * merges three of them with user settings under the selection's merge policy. The instance then
 * resolves defaults for URLs, timeouts, rates and exclusion rules. It also decides whether the SDK
 * is enabled for this sample value. The stored JSON values are later passed on to build the
 * in-page config, and the URL helpers derive the config and wrap script download locations.
 */
package com.lorvemex.sdk

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import kotlinx.serialization.json.JsonElement

internal class SdkConfig constructor(
    url: URL?,
    private val adProviders: JsonElement?,
    private val adReporterEnabled: JsonElement?,
    private val debugEnabled: JsonElement?,
    private val webViewEnabled: JsonElement?,
    private val debugForceBlockOnLoad: JsonElement?,
    private val debugPropertyIdAllowTestAccount: JsonElement?,
    private val debugForceBlockImmediate: JsonElement?,
    private val metricsServer: JsonElement?,
    private val mraidAutoCloseInterstitials: JsonElement?,
    private val samplingCreativeRate: JsonElement?,
    private val reportGeneric: JsonElement?,
    private val reportSpecific: JsonElement?,
    private val environmentPolicy: JsonElement?,
    private val samplingRate: Double?,
    private val timeToLive: TimeInterval?,
    private val creativeSamplingRate: Double?,
    private val integrationEnabled: Boolean?,
    baseUrlRaw: URL?,
    integrationScriptVersionRaw: IntegrationScriptVersion?,
    exclusionPolicyRaw: Exclusion.Policy?,
    environmentMatchingRaw: Exclusion.EnvironmentMatching?,
    environmentMatchingPolicyRaw: Exclusion.EnvironmentMatching?,
    private val sampleRateRaw: Double,
    val propertyId: PropertyId,
    val additionalConfigs: List<String>?
) {

    object SdkConfigFactory {

        /**
         * Returns true when threshold is strictly less than value; equal values give false.
         */
        fun isBelowThreshold(value: Double, threshold: Double): Boolean {
            return threshold < value
        }

        /**
         * With a null selection, every config-derived field is null, so only the user settings,
         * sampleValue and the defaults below apply.
         */
        fun create(user: Settings, selection: ConfigSelection?, sampleValue: Double): SdkConfig {
            // The merge policy defaults to InApp when the selection has none. The same policy is
            // used for all three merged values.
            val mergePolicy = selection?.config?.mergePolicy ?: ConfigMergePolicy.InApp
            // A property id from the selection overrides the one in the user settings.
            val id = (selection?.propertyId ?: user.propertyId)
            return SdkConfig(
                url = selection?.config?.globalServersMetrics,
                adProviders = selection?.config?.webViewEnabled,
                adReporterEnabled = selection?.config?.creativeSamplingRate,
                debugEnabled = selection?.config?.webViewScanningEnabled,
                webViewEnabled = selection?.config?.scanningRules,
                debugForceBlockOnLoad = selection?.config?.malwareScanningRules,
                debugPropertyIdAllowTestAccount = selection?.config?.autoCloseInterstitials,
                debugForceBlockImmediate = selection?.config?.reportSpecific,
                metricsServer = selection?.config?.reportGeneric,
                mraidAutoCloseInterstitials = ConfigMergePolicy.merge(
                    mergePolicy,
                    user.inWebViewAdReporterEnabled,
                    selection?.config?.adReporterEnabled
                ),
                samplingCreativeRate = selection?.config?.passbackVariables,
                reportGeneric = selection?.config?.adProviders,
                reportSpecific = ConfigMergePolicy.merge(
                    mergePolicy,
                    user.inWebViewDebugEnabled,
                    selection?.config?.webViewDebugEnabled
                ),
                environmentPolicy = user.inWebViewDebugForceBlockOnLoad,
                samplingRate = ConfigMergePolicy.merge(
                    mergePolicy,
                    user.inAppEnableRate,
                    selection?.config?.enableRate
                ),
                timeToLive = selection?.config?.timeToLive,
                creativeSamplingRate = selection?.config?.samplingRate,
                integrationEnabled = selection?.config?.integrationEnabled,
                baseUrlRaw = selection?.config?.integrationScript,
                integrationScriptVersionRaw = selection?.config?.integrationScriptVersion,
                exclusionPolicyRaw = selection?.config?.environmentPolicy,
                environmentMatchingRaw = selection?.config?.environmentInclude,
                environmentMatchingPolicyRaw = selection?.config?.environmentExclude,
                sampleRateRaw = sampleValue,
                propertyId = id,
                additionalConfigs = selection?.additionalConfigsSelected
            )
        }
    }

    companion object {
        private val defaultAdServer: URL = URL("https://adserver.example/")
        private val defaultScriptBaseUrl: URL = URL("https://cdn.example/")
        private val defaultCdnUrl: URL = URL("https://cdn.example/")
        private val defaultAdTimeout: TimeInterval = TimeInterval(3600.0)
        private val defaultExclusionPolicy: Exclusion.Policy = Exclusion.Policy.DisallowIncludeExclude
        private val defaultEnvironmentMatching: Exclusion.EnvironmentMatching =
            Exclusion.EnvironmentMatching.EMPTY
    }

    val scriptBaseUrl: URL = baseUrlRaw ?: defaultScriptBaseUrl
    // The system property lorvemex.cdnBaseUrl points the config host elsewhere (a local stand-in).
    val cdnBaseUrl: URL = System.getProperty("lorvemex.cdnBaseUrl")?.let { URL(it) } ?: defaultCdnUrl

    /**
     * A missing metrics server URL falls back to the default ad server, and werrorUrl is built
     * from this value.
     */
    val baseUrl: URL = url ?: defaultAdServer

    // error reports go to the "werror" path below the ad server
    val werrorUrl: URL =
        baseUrl.let { adServer ->
            val uri = Uri.parse(adServer.toString())
            // Uri.Builder.appendPath encodes the segment and adds it after the existing path, so
            // the result is "<ad server>/werror".
            val builder = uri.buildUpon()
            builder.appendPath("werror")
            return@let try {
                URL(builder.build().toString())
            } catch (e: MalformedURLException) {
                // If the built string is not a valid URL, error reports go to the ad server URL
                // itself.
                adServer
            }
        }

    /**
     * samplingRate is the merged enable rate, defaulting to 1.0. Example: a rate of 0.25 with
     * sample value 0.1 gives 0.1 < 0.25, so the SDK is enabled; a sample value of 0.3 disables it.
     * With no rate, any sample value below 1.0 enables it.
     */
    val enabled: Boolean = SdkConfigFactory.isBelowThreshold(
        value = samplingRate ?: 1.0,
        threshold = sampleRateRaw
    )

    val adTimeout: TimeInterval = timeToLive ?: defaultAdTimeout
    /**
     * A missing config sampling rate becomes 0.0025.
     */
    val sampleRate: Double = creativeSamplingRate ?: 0.0025
    val integrationScriptVersion: IntegrationScriptVersion = integrationScriptVersionRaw ?: IntegrationScriptVersion.DEFAULT
    /**
     * Defaults to true when the config gives no integrationEnabled value.
     */
    val sampled: Boolean = integrationEnabled ?: true
    val exclusionPolicy: Exclusion.Policy = exclusionPolicyRaw ?: defaultExclusionPolicy
    /**
     * This value comes from the selection's environmentInclude, while environmentMatching below
     * comes from environmentExclude. Both default to the empty matching.
     */
    val environmentMatchingPolicy: Exclusion.EnvironmentMatching = environmentMatchingRaw ?: defaultEnvironmentMatching
    val environmentMatching: Exclusion.EnvironmentMatching = environmentMatchingPolicyRaw ?: defaultEnvironmentMatching

    /**
     * Hands the stored JSON values, baseUrl, propertyId and the bridge script to
     * ConfigInWebView.create and returns its built native config or error.
     */
    fun getNativeScript(integrationScriptNativeInterface: NativeScriptBuilder): Result<String, LorvemexException> {
        return ConfigInWebView.create(
            reportGeneric, mraidAutoCloseInterstitials, reportSpecific, environmentPolicy, adProviders,
            metricsServer, debugForceBlockImmediate, webViewEnabled, samplingCreativeRate,
            debugForceBlockOnLoad, baseUrl, debugPropertyIdAllowTestAccount,
            propertyId, adReporterEnabled, debugEnabled,
            integrationScriptNativeInterface
        ).buildNativeConfig()
    }

    /**
     * Example: property id "abc" and version 5.0.4 give "<cdn base>/abc/sdk/5.0.4/config.js". Each
     * segment is appended in this order.
     */
    fun buildConfigUrl(versionConfigCDNFormat: SdkVersion): URL {
        var url = cdnBaseUrl
        Uri.parse(url.toString()).buildUpon().let { builder ->
            builder.appendPath(propertyId.value)
            builder.appendPath("sdk")
            builder.appendPath(versionConfigCDNFormat.version)
            builder.appendPath("config.js")
            try {
                // If the built string is not a valid URL, the plain CDN base URL is returned
                // unchanged.
                url = URL(builder.build().toString())
            } catch (e: MalformedURLException) {}
        }
        return url
    }

    /**
     * Builds "<script base>/sdk/<api version>/<integration script version>/wrap.js". If the built
     * string is not a valid URL, the plain script base URL is returned.
     */
    fun buildWrapUrl(versionIntegrationScriptAPI: ApiVersion): URL {
        var url = scriptBaseUrl
        Uri.parse(url.toString()).buildUpon().let { builder ->
            builder.appendPath("sdk")
            builder.appendPath(versionIntegrationScriptAPI.version)
            builder.appendPath(integrationScriptVersion.version)
            builder.appendPath("wrap.js")
            try {
                url = URL(builder.build().toString())
            } catch (e: MalformedURLException) {}
        }
        return url
    }
}
