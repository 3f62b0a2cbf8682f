package com.lorvemex.sdk

import android.util.Log
import android.webkit.WebView

/**
 * Runs on the main thread and hands a scan result to the instance captured when the message
 * arrived.
 */
internal class OneOffScanResultTask(
    private val webView: WebView?,
    private val holder: LorvemexSdk.InstanceHolder,
    private val payload: String
) : Runnable {

    override fun run() {
        try {
            // A null view means the WebView was collected, so the result is dropped.
            if (webView != null)
                holder.instance.handleScanResult(webView, payload);
        } catch (e: Throwable) {
            Log.e(
                "Lorvemex",
                "Unexpected error $e"
            )
        }
    }
}
