package tv.melsadex.sdk.utils

import android.content.Context
import kotlin.math.roundToInt

internal object DimensionUtils {
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()
}
