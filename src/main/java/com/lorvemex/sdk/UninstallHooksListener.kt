/*
 * Applies a hook result to the SDK. On success it clears sdk.scriptState while holding sdk.lock. A
 * failure leaves the state unchanged.
 */
package com.lorvemex.sdk

import kotlin.concurrent.withLock

internal class UninstallHooksListener(private val sdk: LorvemexSdk) : ResultListener<Result<Done, LorvemexException>> {
    override fun accept(message: Result<Done, LorvemexException>) {
        sdk.lock.withLock {
            when (message) {
                is Result.Success -> sdk.scriptState = null
                is Result.Failure -> Unit
            }
        }
    }
}
