/*
 * Hooks WebView's five-String data loading method through Runtime.swizzle, paired with the
 * matching method in WebView_Hooks. It can later check the stored outcome again. swizzle maps each
 * Runtime.SwizzleResult case to a Done result or a distinct hook exception, and always keeps the
 * raw result in a SwizzleInfo. checkSwizzle turns that stored result into a status code and maps
 * it to success or one of three errors. Both use ScriptNameResolver's fixed names, 1 for
 * installation errors and 2 for check errors.
 */
package com.lorvemex.sdk

import android.webkit.WebView
import com.lorvemex.sdk.LorvemexException.HookEightException
import com.lorvemex.sdk.LorvemexException.HookFourException
import com.lorvemex.sdk.LorvemexException.HookOneParameterException
import com.lorvemex.sdk.LorvemexException.HookSevenException
import com.lorvemex.sdk.LorvemexException.HookSixException
import com.lorvemex.sdk.LorvemexException.HookZeroParameterException
import com.lorvemex.sdk.OrdinalDecrementHelper.decrementOrdinal

internal object WebViewSwizzler {

    fun swizzle(): SwizzleOutcome {
        val loadDataWithBaseURL = Runtime.swizzle(
            oldMethod = Runtime.MethodSignature(
                arrayOf(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
            ),
            oldClass = WebView::class.java,
            newMethod = Runtime.MethodSignature(
                arrayOf(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
            ),
            newClass = WebView_Hooks::class.java

        )
        // Every case keeps the raw SwizzleResult in a SwizzleInfo, even on failure. The caller can
        // then run checkSwizzle on it.
        return when(loadDataWithBaseURL) {
            is Runtime.SwizzleResult.OldMethodMissing -> SwizzleOutcome(Result.Failure(HookZeroParameterException(ScriptNameResolver.resolveName(1), loadDataWithBaseURL.methodSignature.name)), SwizzleInfo(loadDataWithBaseURL))
            is Runtime.SwizzleResult.NewMethodMissing -> SwizzleOutcome(Result.Failure(HookOneParameterException(ScriptNameResolver.resolveName(1), loadDataWithBaseURL.methodSignature.name)), SwizzleInfo(loadDataWithBaseURL))
            is Runtime.SwizzleResult.HookInstalled -> SwizzleOutcome(Result.Success(Done), SwizzleInfo(loadDataWithBaseURL))
            is Runtime.SwizzleResult.HookFailed -> SwizzleOutcome(Result.Failure(HookFourException(ScriptNameResolver.resolveName(1))), SwizzleInfo(loadDataWithBaseURL))
        }

    }

    fun checkSwizzle(installed: SwizzleInfo): Result<Done, LorvemexException> {
        val swizzleResult = installed.loadDataWithBaseURL
        // decrementOrdinal throws NullPointerException for status 0 and otherwise subtracts one.
        // Example: status 2 becomes 1, which is success. Statuses 1, 3 and 4 become 0, 2 and 3,
        // each a failure. Any other status ends in NoWhenBranchMatchedException.
        return when (Runtime.toStatusCode(swizzleResult).decrementOrdinal()) {
            0 -> Result.Failure(HookSixException(ScriptNameResolver.resolveName(2)))
            1 -> Result.Success(Done)
            2 -> Result.Failure(HookSevenException(ScriptNameResolver.resolveName(2)))
            3 -> Result.Failure(HookEightException(ScriptNameResolver.resolveName(2)))
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Pairs the installation result with the SwizzleInfo for later checks.
     */
    class SwizzleOutcome constructor(
        val result: Result<Done, LorvemexException>,
        val swizzleInfo: SwizzleInfo
    )
}
