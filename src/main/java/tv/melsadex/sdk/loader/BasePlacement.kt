package tv.melsadex.sdk.loader

import android.content.Context
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.engine.bridges.Bridges

/**
 * A placement: where its ads come from ([settings]) and the adCore they report to ([bridges]).
 */
internal abstract class BasePlacement(
    protected val context: Context,
    protected val settings: AdPlacementSettings,
    protected val bridges: Bridges
) {
    private val loader = AdLoader(settings.placementId)

    /**
     * The loader for this placement's ad requests. It needs nothing beyond the placement's
     * settings, so it is ready at once.
     */
    protected suspend fun awaitReady(): AdLoader = loader
}
