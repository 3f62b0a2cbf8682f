/*
 * Runnable that delivers a download's byte result to its callback; UrlFetcher posts it to the main
 * handler.
 */
package com.lorvemex.sdk

internal class ResultPoster(
    private val callback: Callback<Result<ByteArray, LorvemexException>>,
    private val result: Result<ByteArray, LorvemexException>
) : Runnable {
    override fun run() {
        callback.onResult(result)
    }
}
