/*
 * Feeds a ListView a single row that hosts a Nativo article ad and reports its progress to Dart
 * over the given method channel as "load-success", "load-fail", "ad-click" and
 * "landing-page-push". getView inflates or reuses the row, passes its card to the SDK with this
 * adapter as the listener argument, and schedules a focus notice for the list. The overrides of h
 * keep the latest ad object and refresh the row on success or on a first failure. They also open
 * the landing page activity with request code 50, which NativoPlugin checks when it returns.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import androidx.cardview.widget.CardView
import com.doapps.android.mln.MLN_ae1eaa32d10b6c886981755d579fb4d8.R
import io.flutter.plugin.common.MethodChannel
import net.nativo.sdk.ntvcore.a
import net.nativo.sdk.ntvcore.h

/**
 * List adapter that shows a single Nativo article ad
 */
internal class NativoArticleAdapter(private val activity: Activity,
                                    private val sectionUrl: String,
                                    private val listView: ListView,
                                    private val channel: MethodChannel) : BaseAdapter(), h {

    /**
     * Set by c and d; b reads it and sends nothing while it is still null.
     */
    private var currentAd: a? = null

    /**
     * Guards e so consecutive failures trigger at most one refresh; d clears it, so after a
     * success the next failure refreshes again.
     */
    private var loadFailed = false

    private fun scheduleFocus() {
        // Notify the list's focus listener on the next frame
        val choreographer = Choreographer.getInstance()
        choreographer.postFrameCallback { frameTimeNanos -> applyFocus(this, frameTimeNanos) }
    }

    /**
     * The listener is called directly with a null view and hasFocus true, so a listener set on the
     * list must accept a null view; without one, nothing happens.
     */
    private fun applyFocus(adapter: NativoArticleAdapter, frameTimeNanos: Long) {
        if (adapter.listView.onFocusChangeListener != null) {
            adapter.listView.onFocusChangeListener.onFocusChange(null, true)
        }
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val layout: View = if (convertView == null) {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.content_item_nativo_article, parent, false)
        } else {
            convertView
        }

        val previewCard = layout.findViewById<CardView>(R.id.layout_preview)

        val type = net.nativo.sdk.a.b(sectionUrl, listView, position)
        Log.e("Nativo adapter", "Ad Type: ${type}")
        // load-fail is sent here whenever the returned type is not the native type, yet the card
        // is still passed on below, so Dart may also get load-fail from e.
        if (type != net.nativo.sdk.ntvconstant.a.AD_TYPE_NATIVE) {
            channel.invokeMethod("load-fail", null)
        }

        net.nativo.sdk.a.e(previewCard, listView, sectionUrl, position, this, null)

        scheduleFocus()

        return layout
    }

    override fun a(s: String?, i: Int) {
        channel.invokeMethod("landing-page-push", null)

        val intent = Intent(activity, NativoNativeAdActivity::class.java).apply {
            putExtra("sectionUrl", s)
            putExtra("campaignId", i)
            putExtra("containerHash", listView.hashCode())
        }

        activity.startActivityForResult(intent, 50)
    }

    override fun b(sectionUrl: String?, adId: String?) {
        currentAd?.let {
            channel.invokeMethod("ad-click", it.u())
        }
    }

    override fun c(view: View?, adType: net.nativo.sdk.ntvadtype.a?, ad: a?) {
        currentAd = ad
    }

    override fun d(s: String?, a: a?, `object`: Int?) {
        currentAd = a
        loadFailed = false
        channel.invokeMethod("load-success", null)
        notifyDataSetChanged()
    }

    /**
     * Refreshes the row on the first failure only, which runs getView and its placement call
     * again; repeated failures are not refreshed.
     */
    override fun e(s: String?, i: Int?) {
        if (loadFailed) return
        loadFailed = true
        channel.invokeMethod("load-fail", null)
        notifyDataSetChanged()
    }

    override fun f(i: Int, b: a.b?): Class<*>? {
        return null
    }

}
