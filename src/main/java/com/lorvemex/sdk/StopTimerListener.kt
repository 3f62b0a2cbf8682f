/*
 * Applies a timer stop result to the SDK. On success it clears sdk.timer while holding sdk.lock. A
 * failure leaves the timer reference unchanged.
 */
package com.lorvemex.sdk

import kotlin.concurrent.withLock

internal class StopTimerListener(private val sdk: LorvemexSdk) : ResultListener<Result<Done, LorvemexException>> {
    override fun accept(message: Result<Done, LorvemexException>) {
        sdk.lock.withLock {
            when (message) {
                is Result.Success -> sdk.timer = null
                is Result.Failure -> Unit
            }
        }
    }
}
