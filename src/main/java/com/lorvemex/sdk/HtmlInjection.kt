/*
 * Adds a JavaScript snippet to an HTML string inside its own script element. The snippet is placed
 * on lines of its own, between the two halves of the original markup.
 */
package com.lorvemex.sdk

internal class HtmlInjection constructor(private val jsString: String) {
    // Inserts the script right after <head> or <html>, else before the first <script>, else at the start.
    fun inject(htmlString: String): String {
        var position = 0
        var result = htmlString
        // An empty snippet returns the input unchanged.
        if (jsString.isNotEmpty()) {
            // The search is case-sensitive and exact, so a tag with attributes such as "<head
            // lang=en>" is not found.
            var headPosition = result.indexOf("<head>")
            if (headPosition == -1) {
                headPosition = result.indexOf("<html>")
            }
            if (headPosition == -1) {
                headPosition = result.indexOf("<script>")
                if (headPosition == -1) {
                    headPosition = 0
                }
            }
            else {
                // "<head>" and "<html>" are both six characters long, so this lands just past the
                // tag. For "<html><body>", index 0 becomes 6 and the script goes before "<body>".
                headPosition += 6
            }
            position = headPosition
            val length = result.length
            val htmlString1 = result.substring(0, position)
            val htmlString2 = result.substring(position, length)
            result = """$htmlString1
<script>
$jsString
</script>
$htmlString2"""
        }
        return result
    }
}
