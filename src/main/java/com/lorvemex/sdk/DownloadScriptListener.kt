/*
 * Applies a script download result to the SDK. On success it stores the text as
 * sdk.scriptTransformer while holding sdk.lock. A failure leaves the previous value in place.
 */
package com.lorvemex.sdk

import kotlin.concurrent.withLock

internal class DownloadScriptListener(private val sdk: LorvemexSdk) : ResultListener<Result<ConfigText, LorvemexException>> {
    override fun accept(message: Result<ConfigText, LorvemexException>) {
        sdk.lock.withLock {
            when (message) {
                is Result.Success -> sdk.scriptTransformer = message.value
                is Result.Failure -> Unit
            }
        }
    }
}
