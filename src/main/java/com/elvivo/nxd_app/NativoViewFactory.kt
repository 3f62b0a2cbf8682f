package com.elvivo.nxd_app

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates one platform view per Dart-side "nxd/nativo_ads" widget, each with its own method
 * channel named "nativo" plus the view id.
 */
class NativoViewFactory(
  private val activity: Activity,
  private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  /**
   * Holds only the channel of the most recently created view; channels keeps each view's channel
   * by the hash code of its list, which its landing page hands back.
   */
  lateinit var channel: MethodChannel
  val channels = mutableMapOf<Int, MethodChannel>()

  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    val creationParams = args as Map<String?, Any?>?
    channel = MethodChannel(messenger, "nativo$viewId")
    return NativoAdPlatformView(activity, channel, creationParams).also { channels[it.view.hashCode()] = channel }
  }

}
