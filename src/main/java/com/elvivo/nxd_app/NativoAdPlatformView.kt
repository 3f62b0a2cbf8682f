package com.elvivo.nxd_app

import android.app.Activity
import android.view.View
import android.widget.ListView
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The "nxd/nativo_ads" platform view: a list showing the Nativo ad of the section in the creation
 * params' "sectionUrl".
 */
class NativoAdPlatformView(activity: Activity,
                           channel: MethodChannel,
                           creationParams: Map<String?, Any?>?) : PlatformView {

    private val listView = ListView(activity)

    init {
        val sectionUrl = creationParams?.get("sectionUrl") as? String ?: ""
        listView.adapter = NativoArticleAdapter(activity, sectionUrl, listView, channel)
    }

    override fun getView(): View {
        return listView
    }

    override fun dispose() {
    }
}
