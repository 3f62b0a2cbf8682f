/*
 * Wraps a downloaded integration script's bytes, as text, in ConfigText and passes the Result to
 * the forwarder once per onResult call. Conversion and download errors become an
 * IntegrationScriptRetrievalException naming url, and a thrown Throwable is logged and becomes an
 * UnexpectedErrorException. Unlike ConfigCdnFetchTask, the constructor takes url first and the
 * callback second.
 */
package com.lorvemex.sdk

import android.util.Log
import java.net.URL

internal class IntegrationScriptFetchTask(
        private val url: URL,
        private val callback: StateResultForwarder
) : Callback<Result<ByteArray?, LorvemexException>> {

    override fun onResult(value: Result<ByteArray?, LorvemexException>) {
        val result: Result<ConfigText, LorvemexException> = try {
            when (value) {
                is Result.Success -> value.value
                        .bytesToString()
                        .map { ConfigText(it) }
                        .mapError {
                            LorvemexException.IntegrationScriptRetrievalException(
                                    url,
                                    it.description
                            )
                        }
                is Result.Failure -> Result.Failure(
                        LorvemexException.IntegrationScriptRetrievalException(
                                url,
                                value.error.description
                        )
                )
            }

        } catch (e: Throwable) {
            Log.e("Lorvemex", "Unexpected error $e")
            Result.Failure(LorvemexException.UnexpectedErrorException(e))
        }
        // This call is outside the try, so an exception from the forwarder propagates to whoever
        // called onResult.
        callback.onResult(result)
    }
}
