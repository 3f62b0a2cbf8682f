package tv.melsadex.sdk

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tv.melsadex.adserver.AdServer
import tv.melsadex.sdk.android.R
import tv.melsadex.sdk.core.AdCoreInput
import tv.melsadex.sdk.core.AssetDisplay
import tv.melsadex.sdk.core.components.player.EndscreenView
import tv.melsadex.sdk.core.components.player.PlayerError
import tv.melsadex.sdk.core.components.player.VideoPlayerComponent
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.core.model.VideoAsset.Settings
import tv.melsadex.sdk.core.visibility.AssetVisibilityTracker
import tv.melsadex.sdk.engine.DeferredWebViewLoader
import tv.melsadex.sdk.engine.JsCall
import tv.melsadex.sdk.engine.JsCommand
import tv.melsadex.sdk.engine.JsEngine
import tv.melsadex.sdk.engine.JsEngineFactory
import tv.melsadex.sdk.engine.JsEscaper
import tv.melsadex.sdk.engine.JsQuery
import tv.melsadex.sdk.engine.bridges.BridgeInterface
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.loader.inread.FailingInReadAdPlacement
import tv.melsadex.sdk.loader.inread.InReadAdPlacementImpl
import tv.melsadex.sdk.renderer.InReadAdView
import tv.melsadex.sdk.renderer.MediaView
import tv.melsadex.sdk.utils.sumologger.SumoLogger
import tv.melsadex.sdk.utils.videoplayer.PlayPauseButton
import tv.melsadex.sdk.utils.videoplayer.ProgressIndicatorView

/**
 * The melsadex SDK's jobs, each from the README's example: an in-read ad request against the
 * stand-in ad server, the video creative, visibility, the JS engines and the player error JSON.
 */
@RunWith(RobolectricTestRunner::class)
class MelsadexTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Stands for the JS adCore: keeps the calls it is sent. */
    private class AdCoreScripts : JsEngine {
        val calls = mutableListOf<String>()
        override fun destroy() = Unit
        override fun addBridge(name: String, bridgeInterface: BridgeInterface) = Unit
        override fun evaluateScript(script: String) = Unit
        override suspend fun evaluate(jsCall: JsCall): String? = null
        override fun evaluateInBackground(jsCall: JsCall) {
            calls.add(jsCall.stringJS)
        }
    }

    private fun asset(url: String, callType: String?) =
        VideoAsset(7, url, "video/mp4", 1f, Settings(
            true,
            Settings.PlayPauseButtonSettings(true, 1000),
            Settings.EndscreenSettings(Settings.CallButton("Shop", callType), "Watch again")
        ))

    private fun media(url: String, durationMs: Int) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    private inline fun <reified T : View> ViewGroup.only(): T = (0 until childCount).map { getChildAt(it) }.filterIsInstance<T>().single()

    @Test
    fun inReadAdRequestHandsTheTrackerThenTheAdOrAFailure() {
        val received = mutableListOf<Any>()
        val listener = object : InReadAdListener {
            override fun adOpportunityTrackerView(view: AdOpportunityTrackerView) {
                received.add(view)
            }

            override fun onAdReceived(view: InReadAdView, adInfo: Map<String, String>) {
                received.add(view)
                received.add(adInfo)
            }

            override fun onFailToReceiveAd(message: String) {
                received.add(message)
            }
        }
        media("https://cdn.invalid/p1.mp4", 5000)
        val server = AdServer.start(mapOf("p1" to """{"url":"https://cdn.invalid/p1.mp4","mimeType":"video/mp4","volume":0,
            "settings":{"showProgressBar":true,"playPauseButton":{"enabled":true,"displayTime":3000},
            "endscreen":{"replayLabel":"Again","callButton":{"label":"Buy","type":"shop_now"}}}}"""))
        val bridges = Bridges(JsEngineFactory.createEngine(context, false))
        fun placement(id: String) = InReadAdPlacementImpl(0, SumoLogger.getInstance(), context, AdPlacementSettings(id, server.adUrl()), bridges)

        placement("p1").requestAd(AdRequestSettings(), listener)
        val tracker = received.single() as AdOpportunityTrackerView
        awaitMain { received.size == 3 }
        assertEquals(mapOf("placementId" to "p1", "adId" to "1"), received[2])
        val mediaView = (received[1] as InReadAdView).getChildAt(0) as MediaView
        val endscreen = mediaView.only<EndscreenView>()
        assertEquals("Buy", endscreen.findViewById<TextView>(R.id.melsadex_endcsreen_call_button_label)!!.text)
        awaitMain { mediaView.only<PlayPauseButton>().isActivated }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(tracker)
        awaitMain { server.pixelCalls() == listOf("placementId=p1&index=0") }

        received.clear()
        placement("p2").requestAd(AdRequestSettings(), listener, null)
        awaitMain { received.size == 2 }
        assertEquals("inReadPlacement-no-fill", received[1])

        server.close()
        received.clear()
        placement("p1").requestAd(AdRequestSettings(), listener)
        awaitMain { received.size == 2 }
        assertEquals("inReadPlacement-internal-error", received[1])
    }

    @Test
    fun failingPlacementAlwaysFailsWithItsId() {
        val messages = mutableListOf<String>()
        val listener = object : InReadAdListener {
            override fun adOpportunityTrackerView(view: AdOpportunityTrackerView) = fail()
            override fun onAdReceived(view: InReadAdView, adInfo: Map<String, String>) = fail()
            override fun onFailToReceiveAd(message: String) {
                messages.add(message)
            }
        }
        FailingInReadAdPlacement("p9").requestAd(AdRequestSettings(), listener)
        FailingInReadAdPlacement(null).requestAd(AdRequestSettings(), listener, null)
        assertTrue(messages.isEmpty())
        idle()
        assertEquals(listOf("inReadPlacement-p9", "inReadPlacement-disabled"), messages)
    }

    @Test
    fun videoCreativePlaysReportsToAdCoreAndShowsTheEndscreen() {
        val url = "https://cdn.invalid/creative.mp4"
        media(url, 2000)
        val adCore = AdCoreScripts()
        val component = VideoPlayerComponent(asset(url, "shop_now"), AdCoreInput(adCore), context)
        val mediaView = MediaView(context)
        component.attachMediaView(mediaView)
        val button = mediaView.only<PlayPauseButton>()
        val bar = mediaView.only<ProgressIndicatorView>()
        val endscreen = mediaView.only<EndscreenView>()

        idle(250)
        assertEquals(
            listOf("notifyPlayerLoaded(7)", "notifyPlayerPrepared()", "notifyPlayerDuration(2000)", "notifyPlayerStarted()",
                "notifyPlayerPlaying()", "notifyPlayerTimeUpdate(0)", "notifyPlayerTimeUpdate(250)").map { "adCore.$it" },
            adCore.calls
        )
        assertEquals(12, bar.progress)
        assertEquals("Pause", button.text)

        adCore.calls.clear()
        button.performClick()
        component.mute()
        assertEquals(listOf("adCore.notifyPlayerPaused()", "adCore.notifyPlayerMuted()"), adCore.calls)
        assertEquals("Play", button.text)
        button.performClick()
        idle(1000)
        assertEquals(View.GONE, button.visibility)
        assertEquals(View.GONE, endscreen.visibility)

        idle(1000)
        assertTrue(adCore.calls.contains("adCore.notifyPlayerCompleted()"))
        assertEquals(View.VISIBLE, endscreen.visibility)
        assertEquals(100, bar.progress)
        val callButton = endscreen.findViewById<ImageView>(R.id.melsadex_endscreen_call_button)!!
        assertEquals(R.drawable.melsadex_ic_shop, shadowOf(callButton.drawable).createdFromResId)

        adCore.calls.clear()
        callButton.performClick()
        endscreen.findViewById<View>(R.id.replay_button)!!.performClick()
        idle(250)
        assertEquals(listOf("adCore.notifyCallButtonClicked()", "adCore.notifyReplayClicked()", "adCore.notifyPlayerPlaying()"),
            adCore.calls.take(3))
        assertEquals(View.GONE, endscreen.visibility)
    }

    @Test
    fun unplayableCreativeReportsItsErrorAndUnknownCallTypeGetsTheDefaultIcon() {
        val adCore = AdCoreScripts()
        val mediaView = MediaView(context)
        VideoPlayerComponent(asset("https://cdn.invalid/missing.mp4", "other"), AdCoreInput(adCore), context).attachMediaView(mediaView)
        val callButton = mediaView.only<EndscreenView>().findViewById<ImageView>(R.id.melsadex_endscreen_call_button)!!
        assertEquals(R.drawable.melsadex_ic_learn_more, shadowOf(callButton.drawable).createdFromResId)
        idle()
        assertEquals(listOf("""adCore.notifyPlayerError({"id":-1010,"message":"UNSUPPORTED"})"""), adCore.calls)
    }

    @Test
    fun visibilityTrackerReportsEachAssetsVisibleShareDebounced() {
        val url = "https://cdn.invalid/visible.mp4"
        media(url, 2000)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val mediaView = MediaView(activity)
        val cover = View(activity)
        root.addView(mediaView, FrameLayout.LayoutParams(200, 100))
        root.addView(cover, FrameLayout.LayoutParams(200, 50))
        activity.setContentView(root)
        val shown = VideoPlayerComponent(asset(url, null), AdCoreInput(AdCoreScripts()), activity).apply { attachMediaView(mediaView) }
        val detached = VideoPlayerComponent(asset(url, null), AdCoreInput(AdCoreScripts()), activity)
        val tracker = AssetVisibilityTracker(listOf(shown, detached))
        tracker.addView(cover)
        val reports = mutableListOf<Map<String, AssetDisplay>>()
        tracker.setListener(object : AssetVisibilityTracker.VisibilityListener {
            override fun onVisibilityChanged(displays: Map<String, AssetDisplay>) {
                reports.add(displays)
            }
        })
        idle(249)
        assertTrue(reports.isEmpty())
        idle(1)
        assertEquals(listOf(mapOf("7" to AssetDisplay(50, 200, 100))), reports)

        tracker.clearViews()
        tracker.setListener(object : AssetVisibilityTracker.VisibilityListener {
            override fun onVisibilityChanged(displays: Map<String, AssetDisplay>) {
                reports.add(displays)
            }
        })
        idle(250)
        assertEquals(AssetDisplay(100, 200, 100), reports.last()["7"])

        tracker.setListener(object : AssetVisibilityTracker.VisibilityListener {
            override fun onVisibilityChanged(displays: Map<String, AssetDisplay>) = fail()
        })
        tracker.cancelPending()
        idle(500)
    }

    @Test
    fun jsEscaperEscapesForAJsStringLiteral() {
        assertEquals("say \\\"hi\\\" it\\'s a\\\\b\\n\\r\\u2028\\u2029", JsEscaper.escape("say \"hi\" it's a\\b\n\r\u2028\u2029"))
    }

    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    @Test
    fun webViewJsEngineHandsItsScriptToTheWebViewAndReadsTheAnswer() {
        val engine = JsEngineFactory.createEngine(context, false)
        idle()
        val webView = engine.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(engine) as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("MelsadexSDK (${context.packageName})"))

        val query = GlobalScope.async(Dispatchers.Unconfined) { engine.evaluate(JsQuery("say()")) }
        idle()
        val shadow = shadowOf(webView)
        assertTrue(shadow.lastEvaluatedJavascript.contains("try { result = say() } catch (e) { result = \"JSEngineException: \" + e }"))
        // Robolectric's WebView runs no JavaScript: the callback waits for the answer a browser would give.
        assertFalse(query.isCompleted)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"say \\\"hi\\\"\"")
        assertEquals("say \"hi\"", query.getCompleted())

        val command = GlobalScope.async(Dispatchers.Unconfined) { engine.evaluate(JsCommand("go()")) }
        idle()
        assertFalse(shadow.lastEvaluatedJavascript.contains("result = go()"))
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"JSEngineException: ReferenceError: go is not defined\"")
        assertEquals("Error during execution of JsCommand(stringJS=go()): \"ReferenceError: go is not defined\"", command.getCompletionExceptionOrNull()?.message)

        val nothing = GlobalScope.async(Dispatchers.Unconfined) { engine.evaluate(JsQuery("undefined")) }
        idle()
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertNull(nothing.getCompleted())
    }

    @Test
    fun deferredLoaderRunsTheStrippedScriptThenDropsItsWebView() {
        val loader = DeferredWebViewLoader(context)
        loader.evaluate("<script type=\"text/javascript\"> track(\"<b>\") </script>", "Tracker/1.0")
        val field = DeferredWebViewLoader::class.java.getDeclaredField("webView").apply { isAccessible = true }
        val webView = field.get(loader) as WebView
        assertEquals("track(\"<b>\")", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("Tracker/1.0", webView.settings.userAgentString)
        idle(4999)
        assertTrue(field.get(loader) === webView)
        idle(1)
        assertNull(field.get(loader))
    }

    @Test
    fun playerErrorRoundTripsThroughItsAdapter() {
        val adapter = Moshi.Builder().build().adapter(PlayerError::class.java)
        assertEquals("GeneratedJsonAdapter(PlayerError).nullSafe()", adapter.toString())
        val json = adapter.toJson(PlayerError.getUndefinedError())
        assertEquals("""{"id":900,"message":"Undefined Error"}""", json)
        assertEquals(PlayerError.getUndefinedError(), adapter.fromJson(json))
        assertEquals(PlayerError(1, "m"), adapter.fromJson("""{"extra":[1],"message":"m","id":1}"""))
        for (bad in listOf("""{"id":1}""", """{"id":null,"message":"m"}""")) {
            try {
                adapter.fromJson(bad)
                fail(bad)
            } catch (expected: JsonDataException) {
            }
        }
    }
}
