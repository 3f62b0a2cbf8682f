// Stand-in for the Flutter embedding's DartMessenger. It keeps the native handlers by channel;
// calls from Dart come in through dispatch(), calls to Dart go to whatever listens as the Dart
// side (the launcher, or a test). A channel nobody handles answers notImplemented, as Dart's
// MissingPluginException would.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartMessenger implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private final List<BinaryMessenger> dartSide = new CopyOnWriteArrayList<>();

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    if (dartSide.isEmpty() && reply != null) {
      reply.notImplemented();
    }
    for (BinaryMessenger listener : dartSide) {
      listener.send(channel, call, reply);
    }
  }

  /** The Dart side listens here for what native code sends it. */
  public void addDartListener(BinaryMessenger listener) {
    dartSide.add(listener);
  }

  /** A call from Dart on the given channel. */
  public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
