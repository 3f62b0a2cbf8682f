package tv.melsadex.sdk.renderer

import android.view.View

internal object ViewUtils {
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }
}
