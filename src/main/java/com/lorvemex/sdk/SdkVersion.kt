/*
 * Holds the fixed version string that SdkConfig.buildConfigUrl puts into the config path.
 */
package com.lorvemex.sdk

internal class SdkVersion constructor() {
    val version: String = "5.0.4"
}
