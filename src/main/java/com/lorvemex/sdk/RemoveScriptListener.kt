/*
 * Applies a script removal result to the SDK. On success it clears sdk.scriptTransformer while
 * holding sdk.lock. A failure leaves the script in place.
 */
package com.lorvemex.sdk

import kotlin.concurrent.withLock

internal class RemoveScriptListener(private val sdk: LorvemexSdk) : ResultListener<Result<Done, LorvemexException>> {
    override fun accept(message: Result<Done, LorvemexException>) {
        sdk.lock.withLock {
            when (message) {
                is Result.Success -> sdk.scriptTransformer = null
                is Result.Failure -> Unit
            }
        }
    }
}
