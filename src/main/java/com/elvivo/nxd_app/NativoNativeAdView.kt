/*
 * Binds the in-stream ad row for the SDK. n names the same content_item_nativo_article layout that
 * NativoArticleAdapter inflates, and M keeps the row and looks up its title, sponsored-by label,
 * thumbnail and sponsored label, which the getters return. Getters give null before M runs, and b,
 * c, d, e and k always return null.
 */
package com.elvivo.nxd_app

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.doapps.android.mln.MLN_ae1eaa32d10b6c886981755d579fb4d8.R
import java.util.Date
import net.nativo.sdk.ntvadtype.nativead.b

/**
 * In-stream native ad view for Nativo SDK
 */
internal class NativoNativeAdView: b {
    private var rootView: View? = null
    private var titleView: TextView? = null
    private var sponsoredByView: TextView? = null
    private var thumbView: ImageView? = null
    private var sponsoredView: TextView? = null

    override fun M(view: View) {
        rootView = view

        titleView = view.findViewById(R.id.preview_title)
        sponsoredByView = view.findViewById(R.id.label_sponsored_by)
        thumbView = view.findViewById(R.id.image_thumb)
        sponsoredView = view.findViewById(R.id.label_sponsored)
    }

    override fun n(context: Context?): Int {
        return R.layout.content_item_nativo_article
    }

    override fun x(): View? {
        return rootView
    }

    override fun d(date: Date?): String? {
        return null
    }

    override fun a(): TextView? {
        return titleView
    }

    override fun f(): TextView? {
        return sponsoredByView
    }

    override fun b(): TextView? {
        return null
    }

    override fun c(): TextView? {
        return null
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space in the layout when hidden; with no label
     * found, the flag is ignored.
     */
    override fun g(show: Boolean) {
        if (sponsoredView != null) {
            sponsoredView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun k(): ImageView? {
        return null
    }

    override fun e(): ImageView? {
        return null
    }

    override fun l(): ImageView? {
        return thumbView
    }
}
