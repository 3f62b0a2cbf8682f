/*
 * Reports how visible each tracked asset component is, treating registered views as possible
 * occluders. setListener triggers the debouncer, whose action, dispatchVisibility, reads the views
 * and components still alive. It then computes each component's visible percentage and its
 * measured size in dp, and passes a map keyed by asset id to the listener. Components and views
 * are held through weak references, so collected ones drop out without any cleanup call.
 */
package tv.melsadex.sdk.core.visibility

import android.view.View
import java.lang.ref.WeakReference
import melsadex.tv.visdroid.CustomVisibility
import tv.melsadex.sdk.core.AssetDisplay
import tv.melsadex.sdk.core.components.AssetComponent
import tv.melsadex.sdk.utils.Debouncer
import tv.melsadex.sdk.utils.DimensionUtils

class AssetVisibilityTracker(components: List<AssetComponent>) {
    interface VisibilityListener {
        fun onVisibilityChanged(displays: Map<String, AssetDisplay>)
    }

    private val componentRefs: List<WeakReference<AssetComponent>> = components.map { WeakReference(it) }
    private val viewRefs = mutableListOf<WeakReference<View>>()
    private var listener: VisibilityListener? = null
    private val debouncer = Debouncer(duration = 250L) { dispatchVisibility() }

    private fun dispatchVisibility() {
        val views = viewRefs.mapNotNull { it.get() }
        val comps = componentRefs.mapNotNull { it.get() }
            .filter { it.shouldEvaluateVisibility }

        // Components without a view are skipped, and if two share an asset id, toMap keeps the
        // later one.
        val displays = comps.mapNotNull { component ->
            val view = component.view ?: return@mapNotNull null
            val rect = CustomVisibility.computeVisibility(view, views)
            component.asset.id.toString() to AssetDisplay(
                visibility = rect.percentage,
                width = DimensionUtils.pxToDp(view.context, view.measuredWidth),
                height = DimensionUtils.pxToDp(view.context, view.measuredHeight)
            )
        }.toMap()

        // When nothing qualifies, pending debounced work is cancelled, but the listener still
        // receives the empty map.
        if (comps.isEmpty()) {
            debouncer.cancel()
        }

        listener?.onVisibilityChanged(displays)
    }

    /**
     * Register a view that can occlude assets.
     */
    fun addView(view: View) {
        viewRefs.add(WeakReference(view))
    }

    fun setListener(listener: VisibilityListener) {
        this.listener = listener
        debouncer.trigger()
    }

    /**
     * Clear all registered occluding views.
     */
    fun clearViews() {
        viewRefs.clear()
    }

    fun cancelPending() {
        debouncer.cancel()
    }
}
