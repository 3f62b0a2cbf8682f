/*
 * Maps the indexes 1 and 2 to two fixed names used in hook exceptions. Any other index throws
 * NullPointerException.
 */
package com.lorvemex.sdk

internal object ScriptNameResolver {

    fun resolveName(i: Int): String {
        return buildName(i)
    }

    private fun buildName(i: Int): String {
        return when(i) {
            1 -> """__ldwbu"""
            2 -> """__ldwbu__"""
            else -> throw NullPointerException()
        }
    }
}
