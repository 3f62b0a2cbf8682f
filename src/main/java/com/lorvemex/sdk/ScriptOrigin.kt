/*
 * Either a NativeScriptBuilder for the bridge or the NoScriptOrigin marker.
 */
package com.lorvemex.sdk

internal sealed class ScriptOrigin {
    internal class NativeInterfaceOrigin(val nativeInterface: NativeScriptBuilder) : ScriptOrigin()
    internal object NoScriptOrigin : ScriptOrigin()
}
