package com.lorvemex.sdk

import android.util.Log
import android.webkit.WebView

/**
 * Runs on the main thread and hands an error report to the instance captured when the message
 * arrived.
 */
internal class WerrorMessageTask(
    private val webView: WebView?,
    private val holder: LorvemexSdk.InstanceHolder,
    private val payload: String
) : Runnable {

    override fun run() {
        try {
            // A null view means the WebView was collected, so the report is dropped.
            if (webView != null)
                holder.instance.reportError(webView, payload);
        } catch (e: Throwable) {
            Log.e(
                "Lorvemex",
                "Unexpected error $e"
            )
        }
    }
}
