package tv.melsadex.sdk.utils.sumologger

import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * The SDK's error reports. No remote collector is configured here, so they go to the log under
 * "Sumo/<source>" and are sent nowhere.
 */
internal class SumoLogger private constructor() {

    fun logError(source: String, message: String, throwable: Throwable? = null) {
        MelsadexLog.e("Sumo/$source", message, throwable)
    }

    companion object {
        private val instance = SumoLogger()

        fun getInstance(): SumoLogger? = instance
    }
}
