/*
 * Forwards player, playback and ad events for a TVR measurement session to the object held in
 * nielsenSdk, configured from the TVR settings in JalvilixConfig. On load or new-program events,
 * TvrMetadata builds channel info and a metadata JSON string by mapping configured keys through
 * the video's derived_metadata and macro replacement. Tracking starts on a new program, on resume,
 * or on the first playhead tick after the ad timeout has passed since load. It stops on pause,
 * end, error or playlist completion. While started, playhead ticks pass unconverted ots or ts
 * values, and ID3 metadata with the Nielsen prefix is forwarded.
 */
package com.jalvilix.androidsdk.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.adobe.PlayerEventListener;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.nielsen.app.sdk.g;
import com.nielsen.app.sdk.j;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenTvrTracker
		extends PlayerEventListener
		implements j
{
	private static final String TAG = "b";

	/**
	 * Weak so the tracker does not keep the Context alive; only initSdk reads it.
	 */
	private final WeakReference<Context>	 contextRef;
	private g               nielsenSdk;
	private TvrMetadata     metadata = new TvrMetadata();
	private boolean         started  = false;

	/**
	 * Wall-clock milliseconds of the last VIDEO_LOAD_SUCCESS; playhead ticks within adTimeout of
	 * it do not start tracking.
	 */
	private long lastLoadTime;

	public NielsenTvrTracker(Context context)
	{
		contextRef = new WeakReference<>(context);
		initSdk();
	}

	private void initSdk()
	{
		if (contextRef != null && contextRef.get() != null)
		{
			Context ctx = contextRef.get();

			// Build the JSON object which is passed to the Nielsen SDK
			JSONObject nielsenTvrConfig;
			try
			{
				// The config is built with JSONObject.put, so quoting is handled by the library
				// rather than by string joining.
				nielsenTvrConfig =
						new JSONObject()
								.put("appid", JalvilixConfig.getInstance().nielsenTvrConfig.escapeValue(JalvilixConfig.AppParam.app_id.toString()))
								.put("appname", JalvilixConfig.getInstance().nielsenTvrConfig.escapeValue(JalvilixConfig.AppParam.app_name.toString()))
								.put("sfcode", JalvilixConfig.getInstance().nielsenTvrConfig.escapeValue(JalvilixConfig.AppParam.sf_code.toString()))
								.put("appVersion", JalvilixConfig.getInstance().nielsenTvrConfig.escapeValue(JalvilixConfig.AppParam.app_version.toString()));

				nielsenSdk = new g(ctx, nielsenTvrConfig, this);
			}
			catch (JSONException je)
			{
				Logger.logError(TAG, "Couldn’t prepare JSONObject for appSdkConfig");
			}

			if (!nielsenSdk.s0())
			{
				Logger.logError(TAG, "Failed in creating the App SDK framework");
			}
			else
			{
				Logger.logDebug(TAG, "Nielsen TVR configured and initialized successfully.");
			}
		}
		else
		{
			Logger.logError(TAG, "Invalid context has been passed!");
		}
	}

	private void startNielsen()
	{
		if (!started && nielsenSdk != null)
		{
			Logger.logDebug(TAG, "Nielsen starting! channelInfo:" + metadata.channelInfo + " channelMetadata:" + metadata.channelMetadata);
			JSONObject channelInfo, channelMetadata;
			// Both strings are parsed before either is passed, so a parse failure skips both F0
			// and C0; started is still set true.
			try
			{
				channelInfo = new JSONObject(metadata.channelInfo);
				channelMetadata = new JSONObject(metadata.channelMetadata);
				nielsenSdk.F0(channelInfo);
				nielsenSdk.C0(channelMetadata);
			}
			catch (JSONException je)
			{
				Logger.logError(TAG, "Couldnt set channel info/metadata to nielsen start call.");
				je.printStackTrace();
			}
			started = true;
		}
	}

	private void stopNielsen()
	{
		if (nielsenSdk == null)
		{
			return;
		}

		if (started)
		{
			Logger.logDebug(TAG, "Nielsen stopping! channelInfo:" + metadata.channelInfo + " channelMetadata:" + metadata.channelMetadata);
			nielsenSdk.K0();
		}
		started = false;
	}

	/**
	 * After the parent's release, the SDK object is closed and dropped; later start, stop,
	 * playhead and ad calls then see null and do nothing.
	 */
	@Override
	public void release()
	{
		super.release();

		if (nielsenSdk != null)
		{
			nielsenSdk.close();
			nielsenSdk = null;
		}
	}

	@Override
	public void onPlayheadUpdate(long timestamp, int state, String description)
	{

	}

	//region onPlayerEvent

	@Override
	public boolean onPlayerEvent(PlayerEvent playerEvent, String playerId, Bundle bundle)
	{
		if (playerEvent == PlayerEvent.VIDEO_LOAD_SUCCESS)
		{
			// Record the loadTime
			lastLoadTime = System.currentTimeMillis();

			// The channel name comes from the bundle's mcpid; without videoJson, metadata is built
			// from the configured mapping alone, with no derived values.
			metadata.setChannelName(bundle.getString("mcpid"));
			if (bundle.getString("videoJson") != null)
			{
				metadata.loadMetadata(bundle.getString("videoJson"));
			}
			else
			{
				metadata.loadMetadata(null);
			}
		}
		else if (playerEvent == PlayerEvent.NEW_PROGRAM_METADATA)
		{
			stopNielsen();

			// The event object supplies both the channel name (upload_id) and the data
			// loadMetadata reads; on a parse failure the old metadata is kept and tracking still
			// restarts.
			String metaDataString = bundle.getString("metaDataString");
			try
			{
				JSONObject obj = new JSONObject(metaDataString).getJSONObject("event");
				metadata.setChannelName(obj.getString("upload_id"));
				metadata.loadMetadata(obj.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			startNielsen();
		}
		return false;
	}
	//endregion

	//region onPlaybackEvent

	@Override
	public boolean onPlaybackEvent(PlaybackEvent playbackEvent, Bundle bundle)
	{
		if (playbackEvent == null)
		{
			return false;
		}

		switch (playbackEvent)
		{
			// Unlisted events, VIDEO_STARTED among them, are ignored; tracking begins from a
			// playhead tick or a resume instead.
			default:
				break;
			case VIDEO_RESUMED:
				startNielsen();
				break;

			case VIDEO_ENDED:
			case VIDEO_PLAYLIST_COMPLETED:
			case VIDEO_PAUSED:
			case VIDEO_PLAYBACK_ERROR:
				stopNielsen();
				break;

			/*
			 * use ONLY VIDEO_PLAYHEAD to track progress
			 */
			case VIDEO_PLAYHEAD:

				if (!started)
				{
					// Example: with adTimeout 5000 and a load at time t, ticks up to t+5000 return
					// early; the first later tick starts tracking but is not itself reported.
					if (System.currentTimeMillis() - lastLoadTime <= JalvilixConfig.getInstance().adSettings.adTimeout)
					{
						return false;
					}
					else
					{
						startNielsen();
						break;
					}
				}
				if (nielsenSdk == null)
				{
					break;
				}
				// Prefers ots over ts and passes the value without converting it to seconds.
				long ts = bundle.getLong((bundle.containsKey("ots") ? "ots" : "ts"));
				nielsenSdk.J0(ts);
				break;

		}
		return false;
	}
	//endregion

	@Override
	public boolean onAdEvent(AdEvent2 evt, Bundle data)
	{
		if (evt == AdEvent2.EVENT_NEW_METADATA)
		{
			if (started && nielsenSdk != null)
			{
				// Forwarded only while started; the bytes are decoded with the platform default
				// charset, and only text starting with the Nielsen prefix is passed on.
				byte[] bytes = data.getByteArray("metadata");
				if (bytes != null)
				{
					String metaData = new String(bytes);
					if (metaData.startsWith("www.nielsen.com"))
					{
						Logger.logDebug(TAG, "Nielsen ID3 data is " + metaData);
						nielsenSdk.H0(metaData);
					}
				}
			}
		}
		return false;
	}

	private class TvrMetadata
	{
		/**
		 * Both start empty; channelMetadata changes only when buildMetadata runs to completion.
		 */
		private String channelInfo = "";
		private String channelMetadata = "";

		private void setChannelName(final String channelName)
		{
			channelInfo = "{ \"channelName\" : \"" + channelName + "\" }";
		}

		/**
		 * Each mapping value is looked up as a key in derivedMetadata, and a non-empty hit
		 * replaces it before macros are expanded. Example: mapping {"program":"title"} with
		 * derived {"title":"News"} gives program set to News after macro replacement. Mapping
		 * entries with empty values are left out.
		 */
		private void buildMetadata(JSONObject derivedMetadata, JSONObject metaDataObj)
		{
			MacroManager macroManager = MacroManager.getInstance();

			Iterator<String> metaDataKeys = metaDataObj.keys();
			JSONObject metaDataJson;

			// Returning here keeps the previous channelMetadata.
			if (macroManager == null)
			{
				Logger.logError(getTag(), "MacroManager is null");
				return;
			}

			metaDataJson = new JSONObject();
			while (metaDataKeys.hasNext())
			{
				String key = metaDataKeys.next();
				String value = metaDataObj.optString(key);
				if (value != null && !value.isEmpty())
				{
					if (derivedMetadata != null)
					{
						String derivedMetadataVal = derivedMetadata.optString(value);
						if (derivedMetadataVal != null && !derivedMetadataVal.isEmpty())
						{
							value = derivedMetadataVal;
						}
					}

					try
					{
						// A failing put drops only that one key.
						metaDataJson.put(key, macroManager.replaceMacros(value));
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			channelMetadata = metaDataJson.toString();
			Logger.logDebug(getTag(), "Nielsen DTVR metadataInfo is:" + channelMetadata);
		}

		/**
		 * A non-empty videoJson without derived_metadata, or invalid JSON, builds nothing and
		 * keeps the previous channelMetadata.
		 */
		private void loadMetadata(final String videoJson)
		{
			try
			{
				if (videoJson == null || videoJson.isEmpty())
				{
					if (JalvilixConfig.getInstance().nielsenTvrConfig.mapping != null)
					{
						buildMetadata(null, JalvilixConfig.getInstance().nielsenTvrConfig.mapping);
					}
				}
				else
				{
					JSONObject derivedMetadata;
					JSONObject videoJsonObject = new JSONObject(videoJson);
					derivedMetadata = videoJsonObject.optJSONObject("derived_metadata");
					if (derivedMetadata != null)
					{
						if (JalvilixConfig.getInstance().nielsenTvrConfig.mapping != null)
						{
							buildMetadata(derivedMetadata, JalvilixConfig.getInstance().nielsenTvrConfig.mapping);
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static accessor used by TvrMetadata for its log tag.
	 */
	static String getTag()
	{
		return TAG;
	}
}
