/*
 * Holds the fixed version string that SdkConfig.buildWrapUrl puts into the wrap script path.
 */
package com.lorvemex.sdk

internal class ApiVersion constructor() {
    val version: String = "5.0.4"
}
