package com.example.nxd_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app starts, and plays the Dart side through the engine's messenger. */
public final class AppHarness {
  public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  public final FlutterEngine engine = controller.get().getFlutterEngine();
  /** Calls native code made to Dart, as "channel method". */
  public final List<String> dartCalls = new ArrayList<>();
  public final List<Object> dartArgs = new ArrayList<>();

  public AppHarness() {
    messenger().addDartListener(new BinaryMessenger() {
      @Override
      public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {}

      @Override
      public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        dartCalls.add(channel + " " + call.method);
        dartArgs.add(call.arguments);
      }
    });
  }

  public DartMessenger messenger() {
    return (DartMessenger) engine.getDartExecutor().getBinaryMessenger();
  }

  /** A call from Dart; the main looper runs until the reply is in. */
  public Reply call(String channel, String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      args.put((String) keyValues[i], keyValues[i + 1]);
    }
    Reply reply = new Reply();
    messenger().dispatch(channel, new MethodCall(method, args), reply);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  /** Time passes: the main looper's clock in 20 ms steps, with real time for the HTTP and player threads. */
  public static void run(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += 20) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  /** Runs up to 20 s of main-looper time until done. */
  public static void runUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) run(20);
  }

  public static final class Reply implements MethodChannel.Result {
    public String kind;
    public Object value;
    public String code;

    @Override
    public void success(Object result) {
      kind = "success";
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      kind = "error";
      code = errorCode;
    }

    @Override
    public void notImplemented() {
      kind = "notImplemented";
    }
  }
}
