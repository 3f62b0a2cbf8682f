/*
 * Sends the body bytes to url as an HTTP POST when run, and reports the outcome through the
 * optional callback instead of returning or throwing. run follows one chain of steps: open the
 * connection, require an HttpURLConnection, configure it, switch to POST, connect, write and flush
 * the body, close the output, then open the response stream. The first step that fails ends the
 * chain with a Failure holding a LorvemexException, and every later step is skipped. One Result is
 * built on every path and, if a callback is set, posted through ResultDelivery to the SDK main
 * handler.
 */
package com.lorvemex.sdk

import android.util.Log
import com.lorvemex.sdk.LorvemexException.UnexpectedErrorException
import com.lorvemex.sdk.LorvemexException.UploadConnectException
import com.lorvemex.sdk.LorvemexException.UploadFailedException
import com.lorvemex.sdk.LorvemexException.UploadInputStreamMissingException
import com.lorvemex.sdk.LorvemexException.UploadOutputStreamMissingException
import com.lorvemex.sdk.LorvemexException.UploadUnexpectedConnectionException
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLConnection

/*
 * The purpose of this class is to give a straightforward way to HTTP POST a byte array to a given
 * URL. The connection uses a time-out, and the result is given back via a callback function.
 */

class HttpPoster(val url: URL, val body: ByteArray) : Runnable {

    /**
     * Read only once, after the upload has finished, so it must be set before run starts; if it is
     * left null, the result is built and then dropped.
     */
    var callback: Callback<Result<Done, LorvemexException>>? = null

    override fun run() {
        // No path below throws. A checked IOException or ProtocolException becomes
        // UploadFailedException at its own step, and any other Throwable is caught at the bottom
        // as UnexpectedErrorException.
        val result: Result<Done, LorvemexException> = try {
            val spec = url

            val connectResult: Result<URLConnection, LorvemexException> = try {
                Result.Success(spec.openConnection())
            } catch (e: IOException) {
                // openConnection builds the connection object without contacting the server, so an
                // IOException here comes from that setup. A null message becomes an empty string,
                // as in every failure below.
                Result.Failure(UploadFailedException(spec, e.localizedMessage ?: ""))
            }

            when (connectResult) {
                is Result.Success -> {
                    // A Success holding null is reported as UploadConnectException instead of
                    // failing later.
                    connectResult.value?.let { connection ->
                        when (connection) {
                            is HttpURLConnection -> {
                                // Only the connect phase has a limit, 5000 milliseconds. A timeout
                                // there surfaces as an IOException from connect and becomes
                                // UploadFailedException.
                                connection.connectTimeout = 5000
                                // Caching is turned off both as the default for later connections
                                // and for this one, so the POST is not answered from a cache.
                                connection.defaultUseCaches = false
                                connection.useCaches = false
                                // This must be set before outputStream can be requested.
                                connection.doOutput = true
                                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                                // Nullable so the try can record success as null and failure as
                                // the exception, and the elvis chain below then picks the next
                                // step.
                                var uploadMethodFailure: LorvemexException.UploadFailedException?
                                try {
                                    // The method has to be set before connect, because
                                    // HttpURLConnection throws ProtocolException once connected.
                                    connection.requestMethod = "POST"
                                    uploadMethodFailure = null
                                } catch (e: ProtocolException) {
                                    uploadMethodFailure = UploadFailedException(spec, e.localizedMessage ?: "")
                                }
                                val httpResult: Result<Done, LorvemexException> = uploadMethodFailure?.let {
                                    Result.Failure(it)
                                } ?: kotlin.run {
                                    var uploadConnectFailure: LorvemexException.UploadFailedException?
                                    try {
                                        // connect opens the socket under the connect timeout. If
                                        // it fails, nothing is written.
                                        connection.connect()
                                        uploadConnectFailure = null
                                    } catch (e: IOException) {
                                        uploadConnectFailure = UploadFailedException(spec, e.localizedMessage ?: "")
                                    }
                                    uploadConnectFailure?.let {
                                        Result.Failure(it)
                                    } ?: kotlin.run {
                                        val outputStreamResult: Result<OutputStream, LorvemexException> = try {
                                            Result.Success(connection.outputStream)
                                        } catch (e: IOException) {
                                            Result.Failure(UploadFailedException(spec, e.localizedMessage ?: ""))
                                        }
                                        when (outputStreamResult) {
                                            is Result.Success -> {
                                                outputStreamResult.value?.let { stream ->
                                                    val bufferedOutputStream = BufferedOutputStream(stream)
                                                    val writeResult: LorvemexException.UploadFailedException? = try {
                                                        // The whole body goes in one write. The buffer keeps
                                                        // what fits, and flush below pushes the rest to the
                                                        // connection.
                                                        bufferedOutputStream.write(body)
                                                        null
                                                    } catch (e: IOException) {
                                                        UploadFailedException(spec, e.localizedMessage ?: "")
                                                    }
                                                    writeResult?.let {
                                                        Result.Failure(it)
                                                    } ?: kotlin.run {
                                                        val flushResult: LorvemexException.UploadFailedException? = try {
                                                            bufferedOutputStream.flush()
                                                            null
                                                        } catch (e: IOException) {
                                                            UploadFailedException(spec, e.localizedMessage ?: "")
                                                        }
                                                        val streamResult: Result<Done, LorvemexException> = flushResult?.let {
                                                            Result.Failure(it)
                                                        } ?: kotlin.run {
                                                            // Closing the buffered wrapper also closes the
                                                            // underlying output stream, which ends the request
                                                            // body.
                                                            var closeResult: LorvemexException.UploadFailedException? = try {
                                                                bufferedOutputStream.close()
                                                                null
                                                            } catch (e: IOException) {
                                                                UploadFailedException(spec, e.localizedMessage ?: "")
                                                            }
                                                            closeResult?.let {
                                                                Result.Failure(it)
                                                            } ?: kotlin.run {
                                                                // Asking for the response stream waits for the
                                                                // server's reply. HttpURLConnection throws
                                                                // IOException for an error status such as 404 or
                                                                // 500, so those responses also end here as
                                                                // UploadFailedException.
                                                                val inputStreamResult: Result<InputStream, LorvemexException> = try {
                                                                    Result.Success(connection.inputStream)
                                                                } catch (e: IOException) {
                                                                    Result.Failure(UploadFailedException(spec, e.localizedMessage ?: ""))
                                                                }
                                                                when (inputStreamResult) {
                                                                    is Result.Success -> {
                                                                        inputStreamResult.value?.let { inputStream ->
                                                                            try {
                                                                                // The response body is never read, only closed, and
                                                                                // a failure to close does not change the Success.
                                                                                inputStream.close()
                                                                            } catch (e: IOException) { }
                                                                            Result.Success(Done)
                                                                        } ?: kotlin.run {
                                                                            Result.Failure(UploadInputStreamMissingException(spec))
                                                                        }
                                                                    }
                                                                    is Result.Failure -> {
                                                                        Result.Failure(inputStreamResult.error)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // This runs after streamResult is settled, on
                                                        // success and failure alike, so the raw output
                                                        // stream is released even when write or flush
                                                        // failed. Its errors are ignored and never change
                                                        // the result.
                                                        try {
                                                            stream.close()
                                                        } catch (e: IOException) {
                                                        }
                                                        streamResult
                                                    }
                                                } ?: kotlin.run {
                                                    Result.Failure(UploadOutputStreamMissingException(spec))
                                                }
                                            }
                                            is Result.Failure -> {
                                                Result.Failure(outputStreamResult.error)
                                            }
                                        }
                                    }
                                }
                                // Reached on every path once the connection is an
                                // HttpURLConnection, so a failed method, connect or write still
                                // releases it before httpResult is returned.
                                connection.disconnect()
                                httpResult
                            }
                            else -> {
                                // A URL whose scheme does not yield HTTP, such as file:, ends here
                                // with the connection class recorded. https passes the check above
                                // because HttpsURLConnection extends HttpURLConnection.
                                Result.Failure(UploadUnexpectedConnectionException(spec, connection.javaClass))
                            }
                        }
                    } ?: run {
                        Result.Failure(UploadConnectException(spec))
                    }
                }
                is Result.Failure -> {
                    Result.Failure(connectResult.error)
                }
            }
        }
        catch (t: Throwable) {
            // Catches what the step handlers do not, such as runtime exceptions or errors, logs it
            // under the Lorvemex tag, and still gives the callback a Failure.
            Log.e("Lorvemex", "Unexpected error $t")
            Result.Failure(UnexpectedErrorException(t))
        }

        // The callback is posted to the SDK callback handler rather than called here, so it runs
        // on that handler's thread instead of the thread that ran this upload. When no callback
        // has been set, nothing is posted and the result is dropped.
        this.callback?.let { LorvemexSdk.getMainHandler().post(ResultDelivery(it, result)) }
    }
}
