package com.jalvilix.androidsdk.adobe;

/**
 * The states a player can be in, including ad playback.
 */
enum PlaybackState
{
    PLAYBACK_STATE_STOP, 				//player stopping
    PLAYBACK_STATE_BUFFERING, 			//player buffering
    PLAYBACK_STATE_PLAYING, 			//player playing
    PLAYBACK_STATE_PAUSED, 				//player pause
    PLAYBACK_STATE_AD_IN_PROGRESS 		//ad playing
}
