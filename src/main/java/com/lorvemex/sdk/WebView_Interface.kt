package com.lorvemex.sdk

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference

@LorvemexAPIRuntime
internal class WebView_Interface(webView: WebView) {
    /**
     * A weak reference keeps this interface from holding the WebView alive.
     */
    private val webViewRef: WeakReference<WebView> = WeakReference<WebView>(webView)

    /**
     * Called by the page on a JavaScript bridge thread, so the work is posted to the main thread.
     * Nothing is done when there is no active instance.
     */
    @JavascriptInterface
    @LorvemexAPIRuntime
    fun postWerrorMessage(payload: String) {
        try {
            val view: WebView? = this.webViewRef.get()
            val holder: LorvemexSdk.InstanceHolder? = LorvemexSdk.getActiveInstance()
            if (holder == null) {
                return
            }
            // The view may already be null here; the task checks for that.
            MainThreadExecutor.execute(WerrorMessageTask(view, holder, payload))

        } catch (e: Throwable) {
            Log.e(
                "Lorvemex",
                "Unexpected error $e"
            )
        }
    }

    /**
     * Messages are accepted and dropped.
     */
    @JavascriptInterface
    @LorvemexAPIRuntime
    fun postDebugMessage(message: String) {
    }

    /**
     * Same threading and missing-instance handling as postWerrorMessage.
     */
    @JavascriptInterface
    @LorvemexAPIRuntime
    fun postOneOffScanResultMessage(payload: String) {
        try {
            val view: WebView? = this.webViewRef.get()
            val holder: LorvemexSdk.InstanceHolder? = LorvemexSdk.getActiveInstance()
            if (holder == null) {
                return
            }
            MainThreadExecutor.execute(OneOffScanResultTask(view, holder, payload))
        } catch (e: Throwable) {
            Log.e(
                "Lorvemex",
                "Unexpected error $e"
            )
        }
    }
}
