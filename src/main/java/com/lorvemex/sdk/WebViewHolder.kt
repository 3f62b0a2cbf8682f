/*
 * Holds the SwizzleInfo of an installed hook; InstallHooksListener stores it as the SDK's script
 * state.
 */
package com.lorvemex.sdk

internal class WebViewHolder constructor(
    val webView: SwizzleInfo
)
