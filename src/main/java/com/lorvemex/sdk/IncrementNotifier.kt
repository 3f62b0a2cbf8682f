/*
 * Runnable that hands one fixed completion result to a callback; IntegrationStateHolder.notifyStop
 * posts it.
 */
package com.lorvemex.sdk

internal class IncrementNotifier(private val callback: Callback<Result<Done, LorvemexException>>, private val result: Result<Done, LorvemexException>) : Runnable {
    override fun run() {
        callback.onResult(result)
    }
}
