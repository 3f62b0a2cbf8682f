/*
 * Escapes quotes, backslashes, CR, LF and U+2028/U+2029 so a string can sit inside a JS string
 * literal; for example, it's becomes it\'s.
 */
package tv.melsadex.sdk.engine

internal object JsEscaper {
	fun escape(string: String): String {
		val regex = Regex("[\"'\\\\\\n\\r\\u2028\\u2029]")
		return regex.replace(string, EscapeMatchReplacer)
	}

	private object EscapeMatchReplacer: (MatchResult) -> CharSequence {
		override fun invoke(matchResult: MatchResult): CharSequence {
			return when (matchResult.value) {
				"\\" -> "\\\\"
				"\"" -> "\\\""
				"\'" -> "\\\'"
				"\n" -> "\\n"
				"\r" -> "\\r"
				"\u2028" -> "\\u2028"
				"\u2029" -> "\\u2029"
				else -> matchResult.value
			}
		}
	}
}
