/*
 * Turns a click on any view into onCallButtonClicked on the given endscreen listener.
 */
package tv.melsadex.sdk.core.components.player

import android.view.View

internal class CallButtonClickListener(private val listener: EndscreenView.EndscreenListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        listener.onCallButtonClicked()
    }
}
