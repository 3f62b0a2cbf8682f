package com.lorvemex.sdk

/**
 * Receives the result of an asynchronous SDK step.
 */
fun interface Callback<in T> {
    fun onResult(value: T)
}
