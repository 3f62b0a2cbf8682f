/*
 * Either a concrete Sampled value or the NotSampled marker.
 */
package com.lorvemex.sdk

internal sealed class SamplingDecision {
    internal class Sampled(val sampled: com.lorvemex.sdk.Sampled) : SamplingDecision()
    internal object NotSampled : SamplingDecision()
}
