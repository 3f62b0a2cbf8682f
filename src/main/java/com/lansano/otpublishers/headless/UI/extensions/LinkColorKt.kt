package com.lansano.otpublishers.headless.UI.extensions

import com.lansano.otpublishers.headless.UI.UIProperty.LinkProperty
import com.lansano.otpublishers.headless.UI.UIProperty.TextProperty

/**
 * Resolves a link color from [LinkProperty] and [TextProperty].
 *
 * Priority order:
 * 1. [TextProperty.color] if not null/empty
 * 2. [LinkProperty.color] if not null/empty
 * 3. [linkColor]
 *
 * @param linkProperty The [LinkProperty] containing the link color (may be null)
 * @param textProperty The [TextProperty] containing the text color override
 * @param linkColor The default color to use when neither textProperty nor linkProperty provides a color
 */
internal fun resolveLinkColor(
    linkProperty: LinkProperty?,
    textProperty: TextProperty,
    linkColor: String
): String {
    // An empty string counts as absent, so "" in textProperty falls through to the link color.
    return textProperty.color?.takeIf { it.isNotEmpty() }
        ?: linkProperty?.color?.takeIf { it.isNotEmpty() }
        ?: linkColor
}
