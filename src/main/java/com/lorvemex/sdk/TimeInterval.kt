package com.lorvemex.sdk

/**
 * A duration in seconds, as the remote config gives it (inApp.config.timeToLive).
 */
internal class TimeInterval(val seconds: Double) {
    val value: Double get() = seconds

    companion object {
        fun of(value: Double): TimeInterval = TimeInterval(value)
    }
}
