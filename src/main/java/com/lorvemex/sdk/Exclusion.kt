/*
 * Models exclusion settings read with kotlinx.serialization: a two-value policy enum whose JSON
 * names are the arrow strings shown, and a list of compiled regexes tested against a URL's string
 * form.
 */
package com.lorvemex.sdk

import java.net.URL
import java.util.regex.Pattern
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class Exclusion {
    @Serializable
    enum class Policy {
        @SerialName("allow<-exclude<-include")
        AllowExcludeInclude,

        @SerialName("disallow<-include<-exclude")
        DisallowIncludeExclude
    }

    @Serializable
    internal class EnvironmentMatching(
        val urlRegexes: List<URLRegex>
    ) {
        @Serializable(with = JsonSerializers.UrlRegexSerializer::class)
        internal class URLRegex(
            val regex: Pattern
        ) {
            fun matches(string: String): Boolean {
                // find() accepts a match anywhere in the string, so an unanchored pattern hits any
                // URL that contains it.
                return this.regex.matcher(string).find()
            }
        }

        // True when any of the regexes finds a match within the URL's string form
        fun matches(url: URL?): Boolean {
            if (url == null) return false
            val urlString = url.toString()
            return urlRegexes.any { it.matches(urlString) }
        }

        companion object {
            /**
             * With no regexes, any() returns false, so EMPTY matches no URL.
             */
            val EMPTY: EnvironmentMatching = EnvironmentMatching(emptyList())
        }
    }
}
