/*
 * Serializable internal holder of a single pass or fail Boolean.
 */
package com.lorvemex.sdk

import kotlinx.serialization.Serializable

@Serializable
internal class OneOffScanResult(
    val isPassed: Boolean
)
