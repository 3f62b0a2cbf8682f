/*
 * Supplies the SDK's landing page with its layout and the views inside it. M looks up the
 * container, web view, header, author, date and image by id in the inflated view, and the getters
 * hand those back, so each returns null until M has run. b and e always return null, and G, i, j
 * and w do nothing.
 */
package com.elvivo.nxd_app

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.doapps.android.mln.MLN_ae1eaa32d10b6c886981755d579fb4d8.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.nativo.sdk.ntvadtype.landing.a

/**
 * Landing page view for Nativo SDK
 */
internal class NativoLandingAdView : a {
    private var adContainer: View? = null
    private var webView: WebView? = null
    private var headerView: TextView? = null
    private var dateView: TextView? = null
    private var authorView: TextView? = null
    private var imageView: ImageView? = null

    override fun G(): Boolean {
        return false
    }

    override fun i(s: String?) {
    }

    override fun M(view: View) {
        adContainer = view.findViewById(R.id.ad_container)
        webView = view.findViewById(R.id.webview)
        headerView = view.findViewById(R.id.post_header)
        authorView = view.findViewById(R.id.post_author)
        dateView = view.findViewById(R.id.post_date)
        imageView = view.findViewById(R.id.post_image)
    }

    override fun n(context: Context?): Int {
        return R.layout.activity_nativo_native
    }

    override fun x(): View? {
        return adContainer
    }

    override fun p(): WebView? {
        return webView
    }

    override fun a(): TextView? {
        return headerView
    }

    override fun b(): TextView? {
        return null
    }

    override fun c(): TextView? {
        return dateView
    }

    override fun d(date: Date): String? {
        // Formats with a 12-hour, zero-padded hour and an AM/PM marker in US English, then the
        // short month name, unpadded day and four-digit year, so five past two in the afternoon
        // starts "02:05 PM, ".
        return SimpleDateFormat("hh:mm a, MMM d yyyy", Locale.US).format(date)
    }

    override fun e(): ImageView? {
        return null
    }

    override fun j() {
    }

    override fun l(): ImageView? {
        return imageView
    }

    override fun w(selector: String?, css: String?) {
    }

    override fun z(): TextView? {
        return authorView
    }
}
