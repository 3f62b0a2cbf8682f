/*
 * One-way listener receiving a single message; IntegrationStateHolder forwards step results
 * through it.
 */
package com.lorvemex.sdk

internal interface ResultListener<Type> {
    fun accept(message: Type)
}
