/*
 * Runnable that calls LorvemexSdk.refreshConfig and logs any throwable instead of letting it
 * escape the running thread.
 */
package com.lorvemex.sdk

import android.util.Log

internal class StateUpdateRunnable(private val sdk: LorvemexSdk) : Runnable {
    override fun run() {
        try {
            LorvemexSdk.refreshConfig(sdk)
        } catch (t: Throwable) {
            Log.e("Lorvemex", "Unexpected error $t")
        }
    }
}
