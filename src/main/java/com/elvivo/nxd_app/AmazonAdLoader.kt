/*
 * Serves ad bid requests for one slot over its own Flutter method channel, named after the slot id
 * given to the constructor. A Dart "loadAd" call sets the requested size on the single
 * DTBAdRequest this loader owns and starts the load. The call is answered from the SDK callback
 * with four targeting strings, read from an Ad Manager request built out of the response. dispose
 * must be called to release the channel handler and stop the request.
 */
package com.elvivo.nxd_app

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AmazonAdLoader(slotId: String, flutterEngine: FlutterEngine) {
    private val request: DTBAdRequest = DTBAdRequest()
    /**
     * The constructor's slot id only names the channel, so slot "top" listens on
     * "nxd_app/amazon_a9_loader/top"; the size below uses the slotId argument sent with each call.
     */
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "nxd_app/amazon_a9_loader/${slotId}")
    init {
        channel.setMethodCallHandler { call, result ->
            handleCall(this, call, result)
        }
    }

    private fun handleCall(loader: AmazonAdLoader, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAd" -> {
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                val slotId = call.argument<String>("slotId")

                if (width == null || height == null || slotId.isNullOrBlank()) {
                    result.error("MISSING_PARAMETERS", "One or more parameters are missing", null)
                    return
                }

                val customSlot = DTBAdSize(width, height, slotId)
                // Each loadAd reuses the same request object and replaces its sizes, so only the
                // latest call's size is requested; for width 320 and height 50 the slot asks for a
                // 320x50 ad.
                loader.request.setSizes(customSlot)

                loader.request.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        result.error("DTB_AD_ERROR", "Failed to load Ad Response, error code: ${adError.code}", null)
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        val adManagerAdRequest = DTBAdUtil.createAdManagerAdRequestBuilder(dtbAdResponse).build()
                        val bundle = adManagerAdRequest.customTargeting

                        // Bundle.getString gives null for a key the targeting lacks, so Dart must
                        // accept null values in this map.
                        result.success(mapOf(
                            "amzn_b" to bundle.getString("amzn_b"),
                            "amzn_h" to bundle.getString("amzn_h"),
                            "amznslots" to bundle.getString("amznslots"),
                            "amznp" to bundle.getString("amznp")
                        ))
                    }
                })
            }
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        // Clearing the handler means later calls on this channel get no reply from this loader;
        // stop() then ends the request it owns.
        channel.setMethodCallHandler(null)
        request.stop()
    }
}
