// Stand-in for the Flutter embedding's MessageCodec (a type only here: messages are not encoded).
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
