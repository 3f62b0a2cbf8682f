package tv.melsadex.sdk.engine.bridges

internal object PlayerBridge {
	/**
	 * The commands adCore gives a player.
	 */
	interface PlayerControl {
		fun reset()

		fun pause()

		fun play()

		fun mute()

		fun unmute()
	}
}
