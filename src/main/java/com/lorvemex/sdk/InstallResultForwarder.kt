/*
 * Turns a config selection result into an SDK reconfiguration and reports the outcome to an
 * optional completion callback.
 */
package com.lorvemex.sdk

import android.util.Log
import com.lorvemex.sdk.LorvemexException.UnexpectedErrorException

internal class InstallResultForwarder constructor(private val sdk: LorvemexSdk, private val isInApp: Boolean, private val callback: Callback<Result<Done, LorvemexException>>?) : Callback<Result<ConfigSelection, LorvemexException>> {
    override fun onResult(result: Result<ConfigSelection, LorvemexException>) {
        when(result) {
            is Result.Success -> {
                try {
                    LorvemexSdk.reconfigure(sdk, result.value, isInApp, callback)
                }
                catch (t: Throwable) {
                    Log.e("Lorvemex", "Unexpected error $t")
                    callback?.onResult(Result.Failure(UnexpectedErrorException(t)))
                }
            }
            is Result.Failure -> {
                callback?.onResult(Result.Failure(result.error))
            }
        }
    }
}
