/*
 * Pairs a sampling decision with the source of the integration script.
 */
package com.lorvemex.sdk

internal class SamplingConfig constructor(
    val sampleForSampling: SamplingDecision,
    val sampleForIntegration: ScriptSource
)
