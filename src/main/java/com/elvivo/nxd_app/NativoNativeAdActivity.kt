package com.elvivo.nxd_app

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.doapps.android.mln.MLN_ae1eaa32d10b6c886981755d579fb4d8.R

/**
 * The Nativo landing page, started for result 50 by NativoArticleAdapter; closing it returns
 * RESULT_OK with its intent, whose containerHash tells NativoPlugin which view to send
 * "landing-page-dismiss" to.
 */
class NativoNativeAdActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativo_native)
        net.nativo.sdk.a.d(findViewById<View>(android.R.id.content),
                intent.getStringExtra("sectionUrl"),
                intent.getIntExtra("campaignId", 0),
                intent.getIntExtra("containerHash", 0))
        setResult(RESULT_OK, intent)
    }
}
