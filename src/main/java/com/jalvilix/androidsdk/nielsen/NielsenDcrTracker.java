/*
 * Forwards player and playback events for a DCR measurement session to the object held in
 * nielsenSdk, which is built from app settings in JalvilixConfig. On VIDEO_LOAD_SUCCESS it reads
 * the video type and loads channel, content and ad metadata into ChannelData. startNielsen and
 * stopNielsen then bracket each playing stretch, and the started flag keeps each start or stop
 * from repeating. While started, VIDEO_PLAYHEAD ticks report a position once per new second for
 * content, or a one-based second count from the ad start during ads. The isAd flag, switched by
 * stream-info events, picks which metadata string is passed on start and on each content/ad
 * switch.
 */
package com.jalvilix.androidsdk.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.adobe.PlayerEventListener;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.nielsen.app.sdk.g;
import com.nielsen.app.sdk.j;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenDcrTracker
		extends PlayerEventListener
		implements j
{
	private static final String TAG = "a";

	/**
	 * Held weakly so the tracker does not keep the Context alive; only initSdk reads it, once,
	 * from the constructor.
	 */
	private final WeakReference<Context> contextRef;
	/**
	 * Stays null when the Context was already gone at construction; every later use checks it for
	 * null first.
	 */
	private g          nielsenSdk;
	private ChannelData channelData = new ChannelData();
	/**
	 * True from a startNielsen call until the next stopNielsen; it blocks duplicate starts and
	 * gates playhead reporting.
	 */
	private boolean     started = false;
	/**
	 * False when the loaded video's video_type is "2"; VIDEO_STARTED then does not start tracking,
	 * and content positions use wall-clock seconds instead of the bundle's ts.
	 */
	private boolean useTimestamp = false;
	private boolean     isAd    = false;
	/**
	 * Content second last reported; further ticks in the same second are skipped, so a burst of
	 * ticks yields one report.
	 */
	private long        lastPlayheadSecond = 0;
	private long        adStartSecond      = 0;
	/**
	 * 0 means no tick has arrived since STREAMINFO_AD_STARTED; otherwise it holds the last
	 * one-based ad position sent.
	 */
	private long lastAdPosition = 0;

	private final MacroManager macroManager;

	/**
	 * The SDK object is built right away, so the Context must still be live when the tracker is
	 * created.
	 */
	public NielsenDcrTracker(Context context)
	{
		contextRef = new WeakReference<>(context);
		macroManager = MacroManager.getInstance();
		initSdk();
	}

	private void initSdk()
	{
		if (contextRef != null && contextRef.get() != null)
		{
			Context ctx = contextRef.get();

			// Build the JSON string which is passed to the Nielsen SDK
			String nielsenDcrConfig = new StringBuilder()
					.append("{")
					.append("\"appname\":\"")
					.append(JalvilixConfig.getInstance().nielsenDcrConfig.escapeValue(JalvilixConfig.AppInfoParam.app_name.toString()))
					.append("\",")
					.append("\"appversion\":\"")
					.append(JalvilixConfig.getInstance().nielsenDcrConfig.escapeValue(JalvilixConfig.AppInfoParam.app_version.toString()))
					.append("\",")
					.append("\"sfcode\":\"")
					.append(JalvilixConfig.getInstance().nielsenDcrConfig.escapeValue(JalvilixConfig.AppInfoParam.sf_code.toString()))
					.append("\",")
					.append("\"appid\":\"")
					.append(JalvilixConfig.getInstance().nielsenDcrConfig.escapeValue(JalvilixConfig.AppInfoParam.app_id.toString()))
					.append("\"")
					.append("}").toString();

			Logger.logDebug(TAG, "Nielsen DCR Config: " + nielsenDcrConfig);
			// Passes this as the j argument; a false s0 result is only logged and nielsenSdk stays
			// set.
			nielsenSdk = new g(ctx, nielsenDcrConfig, this);

			if (!nielsenSdk.s0())
			{
				Logger.logError(TAG, "Failed in creating the App SDK framework");
			}
		}
		else
		{
			Logger.logError(TAG, "Invalid context has been passed!");
		}
	}

	/**
	 * Sends channelInfo, then content or ad metadata by isAd, so resuming in the middle of an ad
	 * restarts with ad metadata.
	 */
	private void startNielsen()
	{
		if (!started && nielsenSdk != null)
		{
			Logger.logDebug(TAG, "Nielsen DCR starting! channelInfo:" + channelData.channelInfo + " channelMetadata:" + channelData.channelMetadata);
			nielsenSdk.E0(channelData.channelInfo);
			if (!isAd)
			{
				nielsenSdk.w0(channelData.channelMetadata);
			}
			else
			{
				nielsenSdk.w0(channelData.adMetadata);
			}
			started = true;
		}
	}

	/**
	 * started is reset after K0, so the next startNielsen sends info and metadata again.
	 */
	private void stopNielsen()
	{
		if (nielsenSdk == null)
		{
			return;
		}

		if (started)
		{
			Logger.logDebug(TAG, "Nielsen DCR stopping! channelInfo:" + channelData.channelInfo + " channelMetadata:" + channelData.channelMetadata);
			nielsenSdk.K0();
		}
		started = false;
	}

	@Override
	public void onPlayheadUpdate(long timestamp, int state, String description)
	{

	}

	//region onPlayerEvent


	@Override
	public boolean onPlayerEvent(final PlayerEvent playerEvent, String playerId, final Bundle bundle)
	{
		// Load only prepares data; tracking starts later from a playback or program event.
		if (playerEvent == PlayerEvent.VIDEO_LOAD_SUCCESS)
		{
			if (bundle.getString("videoJson") == null)
			{
				Logger.logError(TAG, "No video JSON found. Aborting");
				return false;
			}

			try
			{
				JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
				String type = videoJson.optString("video_type");
				// Example: video_type "2" gives useTimestamp false; any other value, or a missing
				// key (optString returns ""), gives true. A parse failure keeps the previous
				// value.
				useTimestamp = !type.equalsIgnoreCase("2");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			channelData.setChannelName(JalvilixConfig.getInstance().nielsenDcrConfig.escapeValue(JalvilixConfig.AppInfoParam.channel.toString()));
			channelData.loadChannelMetadata();
			channelData.loadAdMetadata();
		}
		else if (playerEvent == PlayerEvent.NEW_PROGRAM_METADATA)
		{
			// Restarts the session so the new program is reported with freshly built macro values;
			// it also starts tracking if nothing was running.
			stopNielsen();
			channelData.loadChannelMetadata();
			channelData.loadAdMetadata();
			startNielsen();
		}
		return false;
	}

	//endregion

	//region onPlaybackEvent

	@Override
	public boolean onPlaybackEvent(final PlaybackEvent playbackEvent, Bundle bundle)
	{
		if (playbackEvent == null)
		{
			return false;
		}

		switch (playbackEvent)
		{
			case VIDEO_RESUMED:
			case VIDEO_STARTED:
				// With video_type "2", VIDEO_STARTED is ignored and only VIDEO_RESUMED starts
				// tracking.
				if (playbackEvent == PlaybackEvent.VIDEO_STARTED && !useTimestamp)
				{
					break;
				}
				startNielsen();
				break;
			case VIDEO_ENDED:
			case VIDEO_PLAYLIST_COMPLETED:
			case VIDEO_PAUSED:
			case VIDEO_PLAYBACK_ERROR:
				stopNielsen();
				break;
			case VIDEO_PLAYHEAD:
				if (!started)
				{
					break;
				}
				if (nielsenSdk == null)
				{
					break;
				}
				long ts = 0;
				if (bundle.containsKey("ts"))
				{
					// ts and ots arrive in milliseconds and are cut to whole seconds; ots falls
					// back to ts when absent.
					ts = (bundle.getLong("ts") / 1000);
				}
				long ots = (bundle.containsKey("ots") ? bundle.getLong("ots") : bundle.getLong("ts")) / 1000;

				if (!isAd && ts != lastPlayheadSecond)
				{
					// Example: ts 12,345 ms gives second 12; if lastPlayheadSecond was 11,
					// position 12 (or the current epoch second when useTimestamp is false) is sent
					// and 12 is stored.
					long position = (useTimestamp ? bundle.getLong("ts") : Calendar.getInstance().getTimeInMillis()) / 1000;
					nielsenSdk.J0(position);
					lastPlayheadSecond = ts;
				}
				else if (isAd)
				{
					// Ad positions are reported in seconds relative to the start of the ad
					if (lastAdPosition == 0)
					{
						// First tick of the ad: the start moves to this tick's second and 0 is
						// reported.
						adStartSecond = ots;
						nielsenSdk.J0(0);
					}
					// One-based offset: with adStartSecond 100, ots 100 gives 1 and ots 105 gives
					// 6; a repeated value is not resent.
					ots = ots - adStartSecond + 1;
					if (ots != lastAdPosition)
					{
						nielsenSdk.J0(ots);
					}
					lastAdPosition = ots;
				}
				break;

			case STREAMINFO_CONTENT_STARTED:
				if (isAd)
				{
					// Content metadata is passed only if a session is running; otherwise the next
					// startNielsen picks it because isAd is now false.
					isAd = false;
					if (started && nielsenSdk != null)
					{
						nielsenSdk.w0(channelData.channelMetadata);
					}
					break;
				}
				break;

			case STREAMINFO_SLATE_STARTED:
				// A slate is handled the same as returning to content.
				if (isAd)
				{
					isAd = false;
					if (started && nielsenSdk != null)
					{
						nielsenSdk.w0(channelData.channelMetadata);
					}
					break;
				}
				break;

			case STREAMINFO_AD_STARTED:
				// Ad metadata is rebuilt for each ad so its macros take current values.
				channelData.loadAdMetadata();
				isAd = true;
				if (started && nielsenSdk != null)
				{
					Logger.logDebug(TAG, "adMetadata: " + channelData.adMetadata);
					nielsenSdk.w0(channelData.adMetadata);
				}
				// Provisional start; the first VIDEO_PLAYHEAD of the ad replaces it because
				// lastAdPosition is reset to 0.
				adStartSecond = (bundle.containsKey("ots") ? bundle.getLong("ots") : bundle.getLong("ts")) / 1000;
				lastAdPosition = 0;
				break;
		}
		return false;
	}

	//endregion

	private class ChannelData
	{
		/**
		 * All three stay empty until loaded; a loader keeps the old value when its config mapping
		 * is null.
		 */
		private String channelInfo = "";
		private String channelMetadata = "";
		private String adMetadata = "";

		private void setChannelName(final String channelName)
		{
			// The name is put into the JSON text unchanged; the caller passes it through
			// escapeValue first.
			channelInfo = "{ \"channelName\" : \"" + channelName + "\" }";
		}

		private void loadChannelMetadata()
		{
			if (JalvilixConfig.getInstance().nielsenDcrConfig.contentMapping != null)
			{
				HashMap<String, String> mm;
				// The configured mapping becomes key/value pairs, serialized here as a JSON object
				// string.
				mm = macroManager.buildMacroMap(JalvilixConfig.getInstance().nielsenDcrConfig.contentMapping);
				channelMetadata = new JSONObject(mm).toString();
			}
		}

		private void loadAdMetadata()
		{
			if (JalvilixConfig.getInstance().nielsenDcrConfig.adMapping != null)
			{
				HashMap<String, String> mm;
				mm = macroManager.buildMacroMap(JalvilixConfig.getInstance().nielsenDcrConfig.adMapping);
				adMetadata = new JSONObject(mm).toString();
			}
		}
	}

}
