package tv.melsadex.sdk

/**
 * A placement: its id, and the URL of the ad server its ad requests go to.
 */
class AdPlacementSettings(val placementId: String, val adServerUrl: String)
