/*
 * Applies a timer start result to the SDK. On success it stores the ScheduledExecutorService as
 * sdk.timer while holding sdk.lock. A failure leaves the previous timer unchanged.
 */
package com.lorvemex.sdk

import java.util.concurrent.ScheduledExecutorService
import kotlin.concurrent.withLock

internal class StartTimerListener(private val sdk: LorvemexSdk) : ResultListener<Result<ScheduledExecutorService, LorvemexException>> {
    override fun accept(message: Result<ScheduledExecutorService, LorvemexException>) {
        sdk.lock.withLock {
            when (message) {
                is Result.Success -> sdk.timer = message.value
                is Result.Failure -> Unit
            }
        }
    }
}
