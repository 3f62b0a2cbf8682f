/*
 * A click listener that does nothing, so a view it is attached to swallows taps without reacting.
 */
package tv.melsadex.sdk.core.components.player

import android.view.View

internal object NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) = Unit
}
