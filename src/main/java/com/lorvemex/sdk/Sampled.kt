/*
 * Serializable internal record of sampled settings: a nullable base URL read by a custom
 * serializer, a native flag, two version strings, a Double, optional selected names and the
 * runtime environment. The constructor is private, so code outside the class builds instances
 * through create, which forwards each argument by name unchanged.
 */
package com.lorvemex.sdk

import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
internal class Sampled private constructor(
    @Serializable(with = JsonSerializers.UrlSerializer::class)
    val baseURL: URL?,
    val isNative: Boolean,
    val versionConfigCDNFormat: String,
    val versionIntegrationScriptAPI: String,
    val additionalConfigRandom: Double,
    val additionalConfigsSelected: List<String>?,
    val environment: Runtime.Environment
) {
    companion object {
        fun create(
            baseURL: URL?,
            isNative: Boolean,
            versionConfigCDNFormat: String,
            versionIntegrationScriptAPI: String,
            additionalConfigRandom: Double,
            additionalConfigsSelected: List<String>?,
            environment: Runtime.Environment
        ): Sampled {
            // Named arguments keep the adjacent String and list parameters from being swapped by
            // position.
            return Sampled(
                baseURL = baseURL,
                isNative = isNative,
                versionConfigCDNFormat = versionConfigCDNFormat,
                versionIntegrationScriptAPI = versionIntegrationScriptAPI,
                additionalConfigRandom = additionalConfigRandom,
                additionalConfigsSelected = additionalConfigsSelected,
                environment = environment
            )
        }
    }
}
