package tv.melsadex.sdk.renderer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The container an ad creative renders into.
 */
open class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
