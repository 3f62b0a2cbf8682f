/*
 * Listens on the "nxd_app/nativo_initializer" channel and answers "prefetchAd" by setting up the
 * Nativo SDK, registering the in-stream and landing view classes, and requesting a prefetch for
 * the given section. Prefetch outcomes go through a NativoCallbackAdapter whose listener only logs
 * success or failure.
 */
package com.elvivo.nxd_app

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.nativo.sdk.ntvcore.a
import net.nativo.sdk.ntvcore.h

/**
 * Handles interop between Dart and native Nativo SDK
 */
class NativoInitializer(context: Context, flutterEngine: FlutterEngine) {

    private val logTag = NativoInitializer::class.java.simpleName
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "nxd_app/nativo_initializer")

    init {
        channel.setMethodCallHandler { call, result -> handleCall(context, this@NativoInitializer, call, result)
        }
    }

    /**
     * Declared after the init block, so it is assigned after the handler is registered; the
     * handler reads it only when a call arrives.
     */
    private val adCallback: h = NativoCallbackAdapter(object : NativoAdListener {
        override fun onLandingPagePush(sectionUrl: String?, campaignId: Int) {
        }

        override fun onAdClick(sectionUrl: String?, adId: String?) {
        }

        override fun onPrefetchSuccess(ad: a?, sectionUrl: String?) {
            Log.e(logTag, "Nativo Ad prefetch success")
        }

        override fun onPrefetchFailed(sectionUrl: String?) {
            Log.e(logTag, "Nativo Ad prefetch fail")
        }
    })

    private fun handleCall(context: Context, initializer: NativoInitializer, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Initializes Nativo SDK and prefetches an ad for the section
            "prefetchAd" -> {
                // A missing sectionUrl is passed on as null rather than rejected.
                val sectionUrl = call.argument<String>("sectionUrl")

                net.nativo.sdk.a.c(context)
                net.nativo.sdk.a.a()

                // Every prefetchAd call repeats this setup and passes fresh NativoNativeAdView and
                // NativoLandingAdView instances.
                net.nativo.sdk.a.h(NativoNativeAdView())
                net.nativo.sdk.a.g(NativoLandingAdView())
                // The result is sent once the prefetch has been requested.
                net.nativo.sdk.a.f(sectionUrl, initializer.adCallback, null)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
