/*
 * Builds the JavaScript object literal that the web page uses to send messages to the native
 * interface named by WebView_Hooks.jsInterfaceName. BridgeScriptFactory.create picks the body of
 * the one-off scan function by platform and wraps the result in a NativeScriptBuilder.
 */
package com.lorvemex.sdk

internal class NativeScriptBuilder constructor(
    val script: String
) {

    internal enum class BridgeKind { WebView }

    internal object BridgeScriptFactory {

        fun create(isAndroid: Boolean): NativeScriptBuilder {
            val bridgeType = BridgeKind.WebView
            // On Android, postOneOffScanResultMessage forwards its payload to the native
            // interface. Otherwise the function body is empty, so those messages are dropped in
            // the page.
            val activityRenderer =
                when {
                    isAndroid ->
                        """${WebView_Hooks.jsInterfaceName}.postOneOffScanResultMessage(payload);"""
                    !isAndroid -> ""
                    else -> throw NoWhenBranchMatchedException()
                }
            val script = when(bridgeType) {
                // The three keys are fixed, and postDebugMessage and postWerrorMessage always
                // forward to the native interface whatever the platform.
                BridgeKind.WebView -> "{\n" +
                        "\t'postDebugMessage': function(str) {${WebView_Hooks.jsInterfaceName}.postDebugMessage(str);},\n" +
                        "\t'postWerrorMessage': function(payload) {${WebView_Hooks.jsInterfaceName}.postWerrorMessage(payload);},\n" +
                        "\t'postOneOffScanResultMessage': function(payload) {$activityRenderer}\n" +
                        "}\n"
            }
            return NativeScriptBuilder(script)
        }
    }
}
