// Stand-in for the Flutter embedding's BinaryMessenger (Flutter is this app's host). Messages
// travel as decoded method calls: the host side has no Dart VM and no wire encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Native to Dart; reply may be null. */
  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
