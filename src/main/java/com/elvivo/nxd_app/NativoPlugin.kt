/*
 * Registers the "nxd/nativo_ads" platform view factory once an activity is attached, and relays
 * landing page returns to Dart. onAttachedToEngine must run before onAttachedToActivity, since the
 * latter reads the lateinit engine binding for the messenger and view registry.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class NativoPlugin: FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

  lateinit var activityBinding: ActivityPluginBinding
  lateinit var binding: FlutterPlugin.FlutterPluginBinding
  private lateinit var nativoViewFactory: NativoViewFactory

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    val activity = binding.activity
    activityBinding = binding

    val messenger = this.binding.binaryMessenger
    nativoViewFactory = NativoViewFactory(activity, messenger)

    val registry = this.binding.platformViewRegistry
    registry.registerViewFactory("nxd/nativo_ads", nativoViewFactory)

    // The listener is removed again in onDetachedFromActivity; config-change detach and reattach
    // leave the listener and factory as they are.
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivity() {
    activityBinding.removeActivityResultListener(this)
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    this.binding = binding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
    // Only an OK result with request code 50, the code NativoArticleAdapter starts the landing
    // activity with, is forwarded. A missing extra gives key 0, and a failed lookup falls back to
    // the newest view's channel.
    if (resultCode == Activity.RESULT_OK && requestCode == 50) {
      // Goes to the channel of the view that opened the landing page.
      val opener = nativoViewFactory.channels[intent?.getIntExtra("containerHash", 0)]
      (opener ?: nativoViewFactory.channel).invokeMethod("landing-page-dismiss", null)
    }
    return true
  }

}
