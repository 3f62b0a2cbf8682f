/*
 * Decodes CDN configuration JSON into nested serializable models and works out which settings
 * apply. ToInApp holds a common Settings block plus weighted distributions of named additional
 * configs. resolve uses a sample value to pick one entry per distribution, drops picks whose
 * filters don't match the runtime environment, then layers the chosen configs over the common
 * block with Settings.merge. The resulting ConfigSelection carries the merged settings, the last
 * non-null alternative property id and the chosen names.
 */
package com.lorvemex.sdk

import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

internal class ConfigCDN{
    /**
     * Every field is nullable with a null default, so a JSON object may carry any subset of these
     * flat dotted keys. Null means "not set", and merge treats it as absent; fields typed
     * JsonElement stay undecoded JSON.
     */
    @Serializable
    class Settings(
        @SerialName("global.servers.metrics")
        @Serializable(with = JsonSerializers.UrlSerializer::class)
        val globalServersMetrics: URL? = null,

        @SerialName("inApp.config.mergePolicy")
        val mergePolicy: ConfigMergePolicy? = null,

        @SerialName("inApp.config.timeToLive")
        @Serializable(with = JsonSerializers.TimeIntervalSerializer::class)
        val timeToLive: TimeInterval? = null,

        @SerialName("inApp.debug.enabled")
        val inAppDebugEnabled: Boolean? = null,

        @SerialName("inApp.enable.rate")
        val enableRate: Double? = null,

        @SerialName("inApp.exclusion.environment.exclude")
        val environmentExclude: Exclusion.EnvironmentMatching? = null,

        @SerialName("inApp.exclusion.environment.include")
        val environmentInclude: Exclusion.EnvironmentMatching? = null,

        @SerialName("inApp.exclusion.environment.policy")
        val environmentPolicy: Exclusion.Policy? = null,

        @SerialName("inApp.integration.enabled")
        val integrationEnabled: Boolean? = null,

        @SerialName("inApp.integration.script.version")
        @Serializable(with = JsonSerializers.IntegrationScriptVersionSerializer::class)
        val integrationScriptVersion: IntegrationScriptVersion? = null,

        @SerialName("inApp.sampling.environment.rate")
        val samplingRate: Double? = null,

        @SerialName("inApp.servers.integration.script")
        @Serializable(with = JsonSerializers.UrlSerializer::class)
        val integrationScript: URL? = null,

        @SerialName("inWebView.adProviders")
        val adProviders: JsonElement? = null,

        @SerialName("inWebView.adReporter.enabled")
        val adReporterEnabled: JsonElement? = null,

        @SerialName("inWebView.debug.enabled")
        val webViewDebugEnabled: JsonElement? = null,

        @SerialName("inWebView.enabled")
        val webViewEnabled: JsonElement? = null,

        @SerialName("inWebView.errors.reportGeneric")
        val reportGeneric: JsonElement? = null,

        @SerialName("inWebView.errors.reportSpecific")
        val reportSpecific: JsonElement? = null,

        @SerialName("inWebView.exclusion.scanning.rules")
        val scanningRules: JsonElement? = null,

        @SerialName("inWebView.malware.passback.variables")
        val passbackVariables: JsonElement? = null,

        @SerialName("inWebView.malware.scanning.rules")
        val malwareScanningRules: JsonElement? = null,

        @SerialName("inWebView.mraid.autoCloseInterstitials")
        val autoCloseInterstitials: JsonElement? = null,

        @SerialName("inWebView.sampling.creative.rate")
        val creativeSamplingRate: JsonElement? = null,

        @SerialName("inWebView.scanning.enabled")
        val webViewScanningEnabled: JsonElement? = null,
    ) {
        // Builds a new Settings field by field, taking other's value when non-null and this one's
        // otherwise. Example: this has samplingRate 0.5 and enableRate 1.0, other has samplingRate
        // 0.1 and no enableRate; the result has samplingRate 0.1 and enableRate 1.0. A field added
        // to the constructor must also be added here, or merge drops it.
        fun merge(other: Settings): Settings{
            return Settings(
                globalServersMetrics = other.globalServersMetrics ?: this.globalServersMetrics,
                mergePolicy = other.mergePolicy ?: this.mergePolicy,
                timeToLive = other.timeToLive ?: this.timeToLive,
                inAppDebugEnabled = other.inAppDebugEnabled ?: this.inAppDebugEnabled,
                enableRate = other.enableRate ?: this.enableRate,
                environmentExclude = other.environmentExclude ?: this.environmentExclude,
                environmentInclude = other.environmentInclude ?: this.environmentInclude,
                environmentPolicy = other.environmentPolicy ?: this.environmentPolicy,
                integrationEnabled = other.integrationEnabled ?: this.integrationEnabled,
                integrationScriptVersion = other.integrationScriptVersion ?: this.integrationScriptVersion,
                samplingRate = other.samplingRate ?: this.samplingRate,
                integrationScript = other.integrationScript ?: this.integrationScript,
                adProviders = other.adProviders ?: this.adProviders,
                adReporterEnabled = other.adReporterEnabled ?: this.adReporterEnabled,
                webViewDebugEnabled = other.webViewDebugEnabled ?: this.webViewDebugEnabled,
                webViewEnabled = other.webViewEnabled ?: this.webViewEnabled,
                reportGeneric = other.reportGeneric ?: this.reportGeneric,
                reportSpecific = other.reportSpecific ?: this.reportSpecific,
                scanningRules = other.scanningRules ?: this.scanningRules,
                passbackVariables = other.passbackVariables ?: this.passbackVariables,
                malwareScanningRules = other.malwareScanningRules ?: this.malwareScanningRules,
                autoCloseInterstitials = other.autoCloseInterstitials ?: this.autoCloseInterstitials,
                creativeSamplingRate = other.creativeSamplingRate ?: this.creativeSamplingRate,
                webViewScanningEnabled = other.webViewScanningEnabled ?: this.webViewScanningEnabled,
            )
        }
    }

    /**
     * One weighted option within a distribution list. An entry with a null name can still win the
     * pick, but then it contributes no config.
     */
    @Serializable
    class AdditionalConfigsDistributionEntry(
        val name: String? = null,
        val weight: Double,
        val filter: AdditionalConfigsDistributionEntryFilters? = null,
    )

    /**
     * Passed as a pair to runtimeEnvironment.matchesFilters in resolve whenever an entry carries
     * filters.
     */
    @Serializable
    class AdditionalConfigsDistributionEntryFilters(
        val include: AdditionalConfigsDistributionEntryFilter? = null,
        val exclude: AdditionalConfigsDistributionEntryFilter? = null,
    )

    /**
     * The Android criteria are read from the capitalized JSON key "Android".
     */
    @Serializable
    class AdditionalConfigsDistributionEntryFilter(
        val sdkVersionString: String? = null,

        @SerialName("Android")
        val android: AdditionalConfigsDistributionEntryFilterAndroid? = null,
    )

    /**
     * Device and OS values to match, all optional; versionSdkInt is read from the key
     * "versionSDKInt".
     */
    @Serializable
    class AdditionalConfigsDistributionEntryFilterAndroid(
        val manufacturer: String? = null,
        val model: String? = null,
        val versionCodename: String? = null,
        val versionIncremental: String? = null,

        @SerialName("versionSDKInt")
        val versionSdkInt: Int? = null,

        val versionRelease: String? = null,
        val utsSysname: String? = null,
        val utsMachine: String? = null,
        val utsRelease: String? = null,
        val utsVersion: String? = null,
    )

    /**
     * A named config that resolve layers over the common settings; when its propertyId (key
     * "propertyId.alternative") is non-null, it replaces the selection's property id.
     */
    @Serializable
    class AdditionalConfig(
        @SerialName("propertyId.alternative")
        @Serializable(with = JsonSerializers.PropertyIdSerializer::class)
        val propertyId: PropertyId? = null,

        val settings: Settings,
    )

    /**
     * Keys of additionalConfigs are the names that distribution entries refer to.
     */
    @Serializable
    class ToInApp(
        val common: Settings,
        val additionalConfigsDistributions: List<List<AdditionalConfigsDistributionEntry>>? = null,
        val additionalConfigs: Map<String, AdditionalConfig>? = null,
    ) {
        // Returns Failure before any sampling if a named entry refers to a key absent from
        // additionalConfigs, so one bad name rejects the whole config even if that entry would
        // never be picked.
        fun resolve(sample: Double, runtimeEnvironment: Runtime.Environment): Result<ConfigSelection, LorvemexException> {
            // Absent distributions or configs count as empty, so with neither present the result
            // is common alone, with a null property id and no names.
            val distrib = additionalConfigsDistributions ?: listOf<List<AdditionalConfigsDistributionEntry>>()
            val adi = additionalConfigs ?: mapOf<String, AdditionalConfig>()
            distrib.flatten().find{ entry ->
                entry.name != null && !adi.keys.contains(entry.name)
            }
            ?.also {
                // The find predicate guarantees a non-null name here.
                return Result.Failure(LorvemexException.ConfigCdnMissingNameException(it.name!!))
            }
            // Weighted pick within each distribution, falling back to its last entry
            val selected = distrib.mapNotNull{ list ->
                val normalized = list.sumOf { it.weight }
                // acc is the running cumulative weight, and sample times the weight total is
                // compared against it. Example: weights 1 and 3 sum to 4, and sample 0.5 gives 2.
                // That is not below 1 but is below 4, so the second entry wins.
                var acc = 0.0
                // When no entry satisfies the comparison, for example when every weight is 0 and 0
                // < 0 fails, the last entry is used. An empty list yields null, which mapNotNull
                // drops.
                list.find { entry ->
                    acc += entry.weight
                    (sample * normalized < acc)
                } ?: list.lastOrNull()
            }?.mapNotNull{ entry->
                val name = entry.name ?: return@mapNotNull null
                // A pick that fails its filters removes that distribution's contribution; no other
                // entry of the list is tried instead.
                entry.filter?.let {
                    if (!runtimeEnvironment.matchesFilters(it))
                        return@mapNotNull null
                }
                // Names keep distribution order, and that order sets merge precedence in the fold
                // below.
                name
            } ?: listOf<String>()
            // Folds from (null, common), merging each chosen config on top, so a later
            // distribution's non-null settings override earlier ones and the common block.
            return Result.Success(selected.fold<String, Pair<PropertyId?, Settings>>(Pair<PropertyId?, Settings>(null, common)){ acc, name ->
                val add = adi[name]
                    ?: return Result.Failure(LorvemexException.ConfigCdnMissingNameAlternativeException(name))
                // The property id keeps the latest non-null alternative and stays null if no
                // chosen config sets one.
                Pair<PropertyId?, Settings>(add.propertyId ?: acc.first, acc.second.merge(add.settings))
            }.let { (propertyId, settings) ->
                ConfigSelection(propertyId, settings, selected)
            })
        }
    }
}
