package com.lorvemex.sdk

import android.content.Context
import android.util.Log
import android.webkit.WebView
import java.util.UUID

internal abstract class WebView_Hooks protected constructor(context: Context) : WebView(context) {

    @LorvemexAPIRuntime
    @LorvemexDoNotOptimize
    override fun loadDataWithBaseURL(baseUrl: String?, originalHTMLString: String, mimeType: String?, encoding: String?, historyUrl: String?) {

        // The captured reference is passed to resolveInjection, the JS interface and the native
        // original call.
        var self = this
        var hookId = 0L;
        // Starts as the caller's HTML, so every path that reaches the original call without an
        // injection loads the page unchanged.
        var htmlInjection = originalHTMLString;
        // Set only once a hook id is known, so the original method is never invoked with the
        // default id 0.
        var claimedPassthrough = false

        try {
            val holder = LorvemexSdk.getActiveInstance()
            if (holder == null) {
                // With no primary instance, the original call still goes ahead through the
                // fallback instance's hook id, but without any injection.
                val fallbackHolder = LorvemexSdk.getInitInstance()
                if (fallbackHolder == null) {
                    Log.e("LorvemexSDK", "missing instance on ildwbu")
                } else {
                    val fallbackHookId = fallbackHolder.instance.getHookId()
                    if (fallbackHookId == null) {
                        Log.e("LorvemexSDK", "error ildwbu")
                    } else {
                        hookId = fallbackHookId
                        Log.w("LorvemexSDK", "passby ildwbu")
                        claimedPassthrough = true
                    }
                }
            } else {
                val instance = holder.instance
                val activeHookId = instance.getHookId()
                if (activeHookId == null) {
                    Log.e("LorvemexSDK", "error ldwbu")
                } else {
                    hookId = activeHookId;
                    when (val injection = instance.resolveInjection(self, baseUrl)) {
                        is HtmlInjectionOrigin.NoHtmlInjection -> {}
                        is HtmlInjectionOrigin.HtmlInjectionSource -> {
                            // The injected script talks back through the interface, so JavaScript
                            // must be on before the page loads.
                            settings.javaScriptEnabled = true
                            addJavascriptInterface(WebView_Interface(self), jsInterfaceName)
                            htmlInjection =
                                injection.htmlInjection.inject(originalHTMLString)
                        }
                    }
                    // Set even for NoHtmlInjection, so the page still loads with the original
                    // HTML.
                    claimedPassthrough = true;
                }
            }
        } catch (ex: Exception) {
            // Any failure while preparing is only logged; if a hook id was already claimed, the
            // original call below still runs.
            Log.e("LorvemexSDK", "error in ldwbu");
            claimedPassthrough = hookId != 0L
        }

        if (claimedPassthrough) {
            try {
                // Invoke the original implementation while the hook is paused.
                Runtime.pauseHook(hookId);
                when (Runtime.getOriginalCallPolicy(hookId)) {
                    Runtime.OriginalCallPolicy.Swizzle -> {
                        // This self-call is expected to reach the original method only because the
                        // hook is paused.
                        loadDataWithBaseURL(baseUrl, htmlInjection, mimeType, encoding, historyUrl);
                    }
                    Runtime.OriginalCallPolicy.DirectFromJNI -> {
                        Runtime.nativeInvokeCallOriginalVoidMethod(
                            hookId,
                            self,
                            arrayOf(baseUrl, htmlInjection, mimeType, encoding, historyUrl)
                        );
                    }
                    else -> {
                    }
                }
                // Skipped if the original call throws, so the hook then stays paused.
                Runtime.unpauseHook(hookId);
            } catch (ex: Throwable) {
                Log.e("LorvemexSDK", "error call ldwbu");
            }
        }
    }

    companion object {
        /**
         * A random name per process, with dashes removed, gives a plain identifier that page
         * scripts cannot predict.
         */
        val jsInterfaceName = "cfnt" + UUID.randomUUID().toString().replace("-", "").replace("'", "")
    }
}
