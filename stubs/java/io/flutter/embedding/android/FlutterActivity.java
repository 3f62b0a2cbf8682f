// Stand-in for the Flutter embedding's FlutterActivity: owns the engine, lets the app configure
// it, and hands a deep link (the intent's data) to Dart as a route.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import java.util.Collections;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new FrameLayout(this));
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
    flutterEngine.attachToActivity(this);
    pushRoute(getIntent());
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    pushRoute(intent);
  }

  private void pushRoute(Intent intent) {
    if (intent != null && intent.getData() != null) {
      flutterEngine.getDartExecutor().getBinaryMessenger().send("flutter/navigation",
          new MethodCall("pushRouteInformation",
              Collections.singletonMap("location", intent.getData().toString())), null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    flutterEngine.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.destroy();
    super.onDestroy();
  }
}
