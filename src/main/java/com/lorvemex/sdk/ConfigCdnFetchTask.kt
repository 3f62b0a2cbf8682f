/*
 * Turns the raw bytes of a config CDN download into a ConfigSelection and hands the outcome to the
 * forwarder. onResult is the only entry point. It converts the bytes to text, decodes that text as
 * ConfigCDN.ToInApp, then resolves it against a threshold and LorvemexSdk.environment. Any failed
 * step becomes a ConfigCdnRetrievalException naming url, and any thrown Throwable is logged and
 * becomes an UnexpectedErrorException, so the forwarder receives one Result per call.
 */
package com.lorvemex.sdk

import android.util.Log
import java.net.URL

internal class ConfigCdnFetchTask(
        private val callback: InstallResultForwarder,
        private val url: URL
) : Callback<Result<ByteArray?, LorvemexException>> {

    /**
     * This is always null, so resolve always gets LorvemexSdk.getRandomThreshold().
     */
    private val timeoutSeconds: Double? = null

    override fun onResult(value: Result<ByteArray?, LorvemexException>) {
        val result: Result<ConfigSelection, LorvemexException> = try {
            when (value) {
                is Result.Success -> {
                    // A decoding error is wrapped twice: first as DecodingException, then its
                    // description goes inside ConfigCdnRetrievalException. The final text reads
                    // like "Config CDN Retrieval: retrieval from <url> failed with error
                    // <Decoding: error <...>>".
                    val toInApp = value.value.bytesToString()
                            .onSuccessWithTransformOrError(
                                    { it.decodeFromString<ConfigCDN.ToInApp>() },
                                    { Result.Failure(LorvemexException.DecodingException(it.description)) }
                            )
                    when (toInApp) {
                        is Result.Success -> toInApp.value.resolve(
                                timeoutSeconds ?: LorvemexSdk.getRandomThreshold(),
                                LorvemexSdk.environment
                        ).mapError {
                            LorvemexException.ConfigCdnRetrievalException(
                                    url,
                                    it.description
                            )
                        }
                        is Result.Failure -> Result.Failure(
                                LorvemexException.ConfigCdnRetrievalException(
                                        url,
                                        toInApp.error.description
                                )
                        )
                    }
                }
                is Result.Failure -> Result.Failure(
                        LorvemexException.ConfigCdnRetrievalException(
                                url,
                                value.error.description
                        )
                )
            }

        } catch (e: Throwable) {
            Log.e("Lorvemex", "Unexpected error $e")
            Result.Failure(LorvemexException.UnexpectedErrorException(e))
        }
        // This call sits outside the try, so an exception thrown by the forwarder itself is
        // neither caught nor logged here.
        callback.onResult(result)
    }
}
