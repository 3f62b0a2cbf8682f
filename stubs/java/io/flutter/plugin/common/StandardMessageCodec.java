// Stand-in for the Flutter embedding's StandardMessageCodec. Arguments reach native code already
// decoded, as this codec would give them: Map, List, String, Integer/Long, Double, Boolean, null.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
