package com.lansano.otpublishers.headless

import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.lansano.otpublishers.headless.UI.UIProperty.LinkProperty
import com.lansano.otpublishers.headless.UI.UIProperty.TextProperty
import com.lansano.otpublishers.headless.UI.UIProperty.ToggleProperty
import com.lansano.otpublishers.headless.UI.extensions.*
import com.lansano.otpublishers.headless.databinding.a
import com.lansano.otpublishers.headless.databinding.b
import com.lansano.otpublishers.headless.databinding.c
import com.lansano.otpublishers.headless.databinding.d
import com.lansano.otpublishers.headless.databinding.e
import com.lansano.otpublishers.headless.databinding.g
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The lansano consent UI example of README.md: its bindings and helpers as a caller uses them. */
@RunWith(RobolectricTestRunner::class)
class ConsentUiExampleTest {
    // the manifest's theme, which an app's activity would carry
    private val context = RuntimeEnvironment.getApplication().apply { setTheme(R.style.Theme_AppCompat_Light_NoActionBar) }
    private val inflater = LayoutInflater.from(context)

    @Test
    fun bindingsBindTheirLayoutsAndExposeTheViews() {
        val banner = a.a(inflater.inflate(R.layout.ot_banner, null))
        assertEquals(R.id.btn_accept_cookies, banner.l.id)
        assertEquals(R.id.small_banner_top_layout, banner.y.id)

        val screen = inflater.inflate(R.layout.ot_sdk_list, null)
        val page = b.b(screen)
        assertSame(screen, page.a())
        assertEquals(R.id.main_layout, page.b.a.id)
        assertEquals(R.id.rv_sdk_list, page.b.d_3.id)
        assertSame(page.b.j, c.a(screen).b.j)

        val list = FrameLayout(context)
        val googleVendor = d.b(inflater, list, true)
        val sdk = e.b(inflater, list, false)
        val vendor = g.b(inflater, list, true)
        assertEquals(listOf<View>(googleVendor.a(), vendor.a()), (0 until list.childCount).map(list::getChildAt))
        assertEquals(R.id.gv_show_more, googleVendor.b.id)
        assertEquals(R.id.legit_int_switchButton, sdk.d_3.id)
        assertEquals(R.id.vendor_name, vendor.e_3.id)
    }

    @Test
    fun bindingALayoutThatLacksAViewNamesTheMissingId() {
        val error = assertThrows(NullPointerException::class.java) {
            d.c(inflater.inflate(R.layout.ot_vendors_list_item, null))
        }
        assertTrue(error.message, error.message!!.endsWith(":id/gv_show_more"))
    }

    @Test
    fun loadImageShowsThePlaceholderAndLogsWhenTheUrlFails() {
        val port = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$port/logo.png"
        val logo = a.a(inflater.inflate(R.layout.ot_banner, null)).i
        logo.loadImage("OTBanner", url, timeoutMills = 2000)
        val until = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("OTBanner").isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("Logo shown for Banner failed for url $url"),
            ShadowLog.getLogsForTag("OTBanner").map { it.msg })
        assertEquals(R.drawable.ic_ot, shadowOf(logo.drawable).createdFromResId)
    }

    @Test
    fun colourHelpersTintAndPickColoursAndPropertiesTellWhatShows() {
        val switch = SwitchCompat(context)
        val track = TintRecorder().also { switch.trackDrawable = it }
        val thumb = TintRecorder().also { switch.thumbDrawable = it }
        switch.setSwitchColors(null, "#00FF00")
        assertEquals(ContextCompat.getColor(context, R.color.light_greyOT), track.tinted)
        assertEquals(Color.GREEN, thumb.tinted)
        switch.setSwitchColors("#FF0000", "")
        assertEquals(Color.RED, track.tinted)
        assertEquals(ContextCompat.getColor(context, R.color.contentTextColorOT), thumb.tinted)

        val label = TextProperty("", true, "Accept")
        assertEquals("#112233", resolveLinkColor(LinkProperty("#112233"), label, "#000000"))
        assertEquals("#000000", resolveLinkColor(null, label, "#000000"))
        assertEquals("#445566", resolveLinkColor(LinkProperty("#112233"), TextProperty("#445566", true, null), "#000000"))
        assertTrue(label.isTextPropertyEnabled())
        assertFalse(TextProperty(null, false, "Accept").isTextPropertyEnabled())
        assertFalse(TextProperty(null, true, "").isTextPropertyEnabled())
        assertTrue(ToggleProperty("TRUE", label).isEnabledWithText())
        assertFalse(ToggleProperty(null, label).isEnabledWithText())
        assertFalse(ToggleProperty("true", TextProperty(null, true, null)).isEnabledWithText())

        val view = View(context)
        view.applyBackgroundColor("#0000FF")
        view.applyBackgroundColor(null)
        assertEquals(Color.BLUE, (view.background as ColorDrawable).color)
        val drawable = TintRecorder()
        drawable.tintDrawable("#FFFF00")
        assertEquals(Color.YELLOW, drawable.tinted)
    }

    @Test
    fun jsonAndDataHelpersFallBackWhereAValueIsMissing() {
        val json = JSONObject("""{"n":3,"s":"x","list":[1],"flag":"true"}""")
        assertEquals(3, json.getIntOrDefault("n", 0))
        assertEquals(7, json.getIntOrDefault("s", 7))
        assertEquals("x", json.getStringOrNull("s"))
        assertNull(json.getStringOrNull("none"))
        assertEquals("d", (null as JSONObject?).getStringOrDefault("s", "d"))
        assertEquals(1, json.getJsonArrayOrDefault("list").length())
        assertEquals(0, json.getJsonArrayOrDefault("s").length())
        assertTrue(json.getBooleanOrDefault("flag"))
        assertFalse(json.getBooleanOrDefault("s"))
        assertEquals("""["b","a"]""", listOf("b", "a").toJsonArray().toString())

        val live = MutableLiveData<String>()
        assertThrows(IllegalStateException::class.java) { live.nonNullValue }
        live.value = "v"
        assertEquals("v", live.nonNullValue)

        assertFalse(context.isRtlSupported())
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        assertTrue(context.isRtlSupported())
    }

    /** Keeps the colour a drawable was last tinted with. */
    private class TintRecorder : ColorDrawable() {
        var tinted = 0
        override fun setTintList(tint: ColorStateList?) {
            tinted = tint!!.defaultColor
        }
    }
}
