/*
 * Applies a hook installation result to the SDK. On success it stores the WebViewHolder as
 * sdk.scriptState while holding sdk.lock. A failure leaves the previous state unchanged.
 */
package com.lorvemex.sdk

import kotlin.concurrent.withLock

internal class InstallHooksListener(private val sdk: LorvemexSdk) : ResultListener<Result<WebViewHolder, LorvemexException>> {
    override fun accept(message: Result<WebViewHolder, LorvemexException>) {
        sdk.lock.withLock {
            when (message) {
                is Result.Success -> sdk.scriptState = message.value
                is Result.Failure -> Unit
            }
        }
    }
}
