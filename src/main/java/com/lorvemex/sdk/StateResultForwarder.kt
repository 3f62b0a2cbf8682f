/*
 * Callback that feeds a script download result into an IntegrationStateHolder and then marks that
 * step finished.
 */
package com.lorvemex.sdk

import android.util.Log

internal class StateResultForwarder(private val state: IntegrationStateHolder) : Callback<Result<ConfigText, LorvemexException>> {
    override fun onResult(result: Result<ConfigText, LorvemexException>) {
        try {
            state.notifyDownloadResult(result)
        }
        catch (t: Throwable) {
            Log.e("Lorvemex", "Unexpected error $t")
        }
        // This runs in its own try, so an exception while recording the result still decrements
        // the count. Without it, the batch would never report completion.
        try {
            state.decrementAndNotify()
        }
        catch (t: Throwable) {
            Log.e("Lorvemex", "Unexpected error $t")
        }
    }
}
