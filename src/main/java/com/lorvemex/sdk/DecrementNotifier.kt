/*
 * Runnable that hands one fixed completion result to a callback; IntegrationStateHolder posts it
 * to the main thread.
 */
package com.lorvemex.sdk

internal class DecrementNotifier(private val callback: Callback<Result<Done, LorvemexException>>, private val result: Result<Done, LorvemexException>) : Runnable {
    override fun run() {
        callback.onResult(result)
    }
}
