package com.lorvemex.sdk

/**
 * Small class for delivering a result to a callback from a posted Runnable. Use this class to call
 * some callback when the result of some operation is obtained.
 */
class ResultDelivery<Result>(private val callback: Callback<Result>, private val result: Result) : Runnable {
    /**
     * Calls the callback on whatever thread runs this Runnable, with the stored result.
     */
    override fun run() {
        this.callback.onResult(this.result)
    }
}
