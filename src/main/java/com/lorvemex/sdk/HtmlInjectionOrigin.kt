/*
 * Either a concrete HtmlInjection to apply or the NoHtmlInjection marker.
 */
package com.lorvemex.sdk

internal sealed class HtmlInjectionOrigin {
    internal class HtmlInjectionSource(val htmlInjection: HtmlInjection) : HtmlInjectionOrigin()
    internal object NoHtmlInjection : HtmlInjectionOrigin()
}
