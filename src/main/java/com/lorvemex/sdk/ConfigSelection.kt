/*
 * Carries the chosen config settings, an optional property id, and selected additional config
 * names into SdkConfigFactory.create.
 */
package com.lorvemex.sdk

internal class ConfigSelection constructor(
    val propertyId: PropertyId?,
    val config: ConfigCDN.Settings,
    val additionalConfigsSelected: List<String>
)
