package com.example.nxd_app

import com.elvivo.nxd_app.AmazonInitializer
import com.elvivo.nxd_app.JalvilixPlugin
import com.elvivo.nxd_app.NativoInitializer
import com.elvivo.nxd_app.NativoPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter activity that owns the engine; the only place the app's native parts are created.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AmazonInitializer(this, flutterEngine)
        flutterEngine.plugins.add(NativoPlugin())
        NativoInitializer(this, flutterEngine)
        flutterEngine.plugins.add(JalvilixPlugin())
    }
}
