/*
 * Exposes a fixed Flutter channel through which Dart sets up the ad SDK once, then creates and
 * disposes per-slot AmazonAdLoader instances. Loaders are kept in a map keyed by slot id, so
 * disposeAd finds the loader that createLoader made for that slot. Each loader opens its own
 * channel, which Dart then uses for loadAd. Missing or blank string arguments are answered with
 * MISSING_PARAMETER before anything changes.
 */
package com.elvivo.nxd_app

import android.content.Context
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AmazonInitializer(context: Context, flutterEngine: FlutterEngine) {
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "nxd_app/amazon_initializer")
    private val loaders: MutableMap<String, AmazonAdLoader> = mutableMapOf()

    init {
        channel.setMethodCallHandler { call, result -> handleCall(context, flutterEngine, this@AmazonInitializer, call, result) }
    }

    private fun handleCall(context: Context, flutterEngine: FlutterEngine, initializer: AmazonInitializer, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                val appId = call.argument<String>("appId")
                if (appId == null || appId.isBlank()) {
                    result.error("MISSING_PARAMETER", "Missing appId parameter", null)
                    return
                }

                // A non-null app key is taken to mean an earlier initialize already registered, so
                // a second call fails with ALREADY_INITIALIZED instead of registering again.
                if (AdRegistration.getAppKey() != null) {
                    result.error("ALREADY_INITIALIZED", "Ad Registration instance already initialized", null)
                    return
                }

                val testMode = call.argument<Boolean>("testMode")
                AdRegistration.getInstance(appId, context)
                AdRegistration.enableLogging(true)
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.DFP)
                AdRegistration.useGeoLocation(true)
                // A missing testMode argument counts as false.
                AdRegistration.enableTesting(testMode ?: false)

                result.success(null)
            }

            "createLoader" -> {
                val slotId = call.argument<String>("slotId")

                if (slotId == null || slotId.isBlank()) {
                    result.error("MISSING_PARAMETER", "Missing slotId parameter", null)
                    return
                }

                val loader = AmazonAdLoader(slotId, flutterEngine)
                // A repeated slotId replaces the stored entry, so a later disposeAd reaches only
                // the newest loader for that slot.
                initializer.loaders[slotId] = loader

                result.success(true)
            }

            "disposeAd" -> {
                val slotId = call.argument<String>("slotId")

                if (slotId == null || slotId.isBlank()) {
                    result.error("MISSING_PARAMETER", "Missing slotId parameter", null)
                    return
                }

                // An unknown slotId is not an error: the ?. skips dispose, remove does nothing,
                // and success is still sent.
                initializer.loaders[slotId]?.dispose()
                initializer.loaders.remove(slotId)

                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
