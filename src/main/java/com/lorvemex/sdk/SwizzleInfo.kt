/*
 * Keeps the swizzle result for WebView's data loading method so checkSwizzle can inspect it later.
 */
package com.lorvemex.sdk

internal class SwizzleInfo constructor(
    val loadDataWithBaseURL: Runtime.SwizzleResult
)
