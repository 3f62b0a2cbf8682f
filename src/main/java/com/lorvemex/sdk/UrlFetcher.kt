/*
 * Downloads the whole body of a URL as bytes on whatever thread runs this Runnable. The result is
 * delivered on the SDK's main handler through a ResultPoster. fetch turns each stage's failure
 * into its own exception, covering opening, connecting, a non-200 status, a missing stream, read
 * errors and an empty body. The HTTP connection is disconnected on every path after it is opened.
 */
package com.lorvemex.sdk

import android.util.Log
import com.lorvemex.sdk.LorvemexException.DownloadConnectionMissingException
import com.lorvemex.sdk.LorvemexException.DownloadFailureCodeException
import com.lorvemex.sdk.LorvemexException.DownloadMissingStreamException
import com.lorvemex.sdk.LorvemexException.DownloadNoDataException
import com.lorvemex.sdk.LorvemexException.DownloadRetrievalException
import com.lorvemex.sdk.LorvemexException.UnexpectedErrorException
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

internal class UrlFetcher(

    private val url: URL,
    private val callback: Callback<Result<ByteArray, LorvemexException>>

) : Runnable {

    override fun run() {
        // Any throwable outside the handled IOExceptions becomes UnexpectedErrorException, so the
        // callback always receives exactly one result.
        val result = try {
            fetch()
        } catch (t: Throwable) {
            Log.e("Lorvemex", "Unexpected error $t")
            Result.Failure(UnexpectedErrorException(t))
        }
        // deliver the result through the SDK's handler
        LorvemexSdk.getMainHandler().post(ResultPoster(callback, result))
    }

    private fun fetch(): Result<ByteArray, LorvemexException> {
        val connection: URLConnection?
        try {
            connection = url.openConnection()
        } catch (e: IOException) {
            return Result.Failure(DownloadRetrievalException(url, e.localizedMessage ?: ""))
        }
        if (connection == null) {
            return Result.Failure(DownloadConnectionMissingException(url))
        }

        // Five-second connect limit. No read timeout is set here, so reads wait as long as the
        // connection's default allows.
        connection.connectTimeout = 5000
        // Caching is disabled both as the default and on this connection, so each fetch goes to
        // the network.
        connection.defaultUseCaches = false
        connection.useCaches = false
        try {
            connection.connect()
        } catch (e: IOException) {
            return Result.Failure(DownloadRetrievalException(url, e.localizedMessage ?: ""))
        }

        try {
            if (connection is HttpURLConnection) {
                val code: Int
                try {
                    code = connection.responseCode
                } catch (e: IOException) {
                    return Result.Failure(DownloadRetrievalException(url, e.localizedMessage ?: ""))
                }
                // Only 200 counts as success. Any other code, including other 2xx codes, fails
                // with the code, the status message (empty if unreadable) and the response
                // headers.
                if (code != HttpURLConnection.HTTP_OK) {
                    val message = try {
                        connection.responseMessage
                    } catch (e: IOException) {
                        null
                    }
                    return Result.Failure(
                        DownloadFailureCodeException(
                            url,
                            code,
                            message ?: "",
                            connection.headerFields
                        )
                    )
                }
            }

            val inputStream: InputStream?
            try {
                inputStream = connection.inputStream
            } catch (e: IOException) {
                return Result.Failure(DownloadRetrievalException(url, e.localizedMessage ?: ""))
            }
            if (inputStream == null) {
                return Result.Failure(DownloadMissingStreamException(url))
            }
            val inputStreamWrapper = BufferedInputStream(inputStream, 4096)
            val baos = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            // len starts at 0, so the first pass writes nothing and then reads. The loop ends at
            // end of stream (-1) or on the first read error. Example: a 5000-byte body may arrive
            // as reads of 4096 and 904, then -1.
            var len = 0
            var downloadException: LorvemexException? = null
            while (downloadException == null && len != -1) {
                baos.write(buf, 0, len)
                try {
                    len = inputStreamWrapper.read(buf)
                } catch (e: IOException) {
                    downloadException = DownloadRetrievalException(url, e.localizedMessage ?: "")
                }
            }
            // Close errors are ignored; a read error recorded above is only returned after both
            // streams are closed.
            try {
                inputStreamWrapper.close()
            } catch (e: IOException) {
            }
            try {
                inputStream.close()
            } catch (e: IOException) {
            }
            if (downloadException != null) return Result.Failure(downloadException)
            try {
                baos.close()
            } catch (e: IOException) {
                return Result.Failure(DownloadRetrievalException(url, e.localizedMessage ?: ""))
            }
            val bytes: ByteArray = baos.toByteArray()
            // A response with no bytes, such as an empty 200 body, fails with
            // DownloadNoDataException instead of succeeding with an empty array.
            return if (bytes.isEmpty()) {
                Result.Failure(DownloadNoDataException(url))
            } else {
                Result.Success(bytes)
            }
        } finally {
            if (connection is HttpURLConnection) {
                connection.disconnect()
            }
        }
    }
}
