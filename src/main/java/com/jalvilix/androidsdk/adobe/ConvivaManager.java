/*
 * Turns player, ad and playback callbacks into Conviva video and ad analytics reports, keeping one
 * content session and the ad break and ad inside it. The three on*Event handlers map incoming
 * events to ConvivaEvent values and pass them to reportEvent, which updates the shared state
 * (sessionId, adActive, adPodActive, playbackState, bitrate and seek fields) and calls
 * videoAnalytics or adAnalytics. Content metadata is collected by loadMetadata from the event
 * bundle and config mappings, then merged with macro values by buildContentMetadata when a session
 * starts or content info is resent. A session opens on VIDEO_LOAD_SUCCESS, or on a playback error
 * with none open, and closes on VIDEO_ENDED, a new load, an error or release; many reports are
 * skipped while sessionId equals NO_SESSION_KEY. release belongs last, since it nulls both
 * analytics objects and releases the client.
 */
package com.jalvilix.androidsdk.adobe;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.configs.ConvivaConfig;
import com.jalvilix.androidsdk.util.Logger;
import com.conviva.api.ContentMetadata;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import java.net.URI;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to videoAnalytics as its callback in setupPlayerInfo; release detaches it before
 * releasing that object.
 */
public class ConvivaManager extends PlayerEventListener implements ConvivaExperienceAnalytics.ICallback
{
	// Session id value used while no session exists
	private static final int NO_SESSION_KEY = -2;

	/**
	 * Shared macro singleton: replaceMacros resolves metadata values and macro strings,
	 * buildMacroMap turns config JSON mappings into key/value maps.
	 */
	private final MacroManager macroResolver;
	
	/**
	 * Read once in the constructor; gatewayUrl, customerKey, isLive, mapping and contextMapping
	 * are used from it.
	 */
	private ConvivaConfig config;
	
	// Created video and ad analytics objects. Do nothing if they are null.
	ConvivaVideoAnalytics videoAnalytics;
	/**
	 * Built from videoAnalytics in the constructor, so it is created second and released first.
	 */
	ConvivaAdAnalytics adAnalytics;

	// Key / Value metadata for the current content
	private HashMap<String, String> metadata;
	// Metadata from the config context mapping
	private HashMap<String, String> configMetadata;
	// Content tags from the video JSON
	private HashMap<String, String> tagMetadata;
	// Ad info for the current ad break
	private HashMap<String, Object> adInfo;
	
	/**
	 * Taken from the jalvilixCDNProvider bundle key on VIDEO_PREPARED and stream metadata changes;
	 * used as the default resource when metadata has none.
	 */
	private String cdnProvider;
	/**
	 * Stored bitrate after division by 1000; -1 after resetAdState, and only values above 0 are
	 * ever reported.
	 */
	private int bitrateKbps;
	
	// video state info
	private int sessionId;
	/**
	 * True from CONVIVA_AD_START until endAd, a session error or a state reset.
	 */
	private boolean adActive;
	/**
	 * True from CONVIVA_AD_POD_START until CONVIVA_AD_POD_END or a state reset.
	 */
	private boolean adPodActive;
	/**
	 * Local view of the content player used to decide whether buffering and playhead events report
	 * PLAYING or BUFFERING; AD_IN_PROGRESS routes bitrate to the ad.
	 */
	private PlaybackState playbackState;
	/**
	 * Counts ad breaks in the current session; reset to 0 with playback state.
	 */
	private int podIndex;
	private int adIndex = -1;
	private int lastAdIndex = -1;
	/**
	 * Set by a successful load, cleared by load failure and release; VIDEO_ENDED ends the session
	 * only while it is true.
	 */
	private boolean sessionActive;
	/**
	 * Limits VIDEO_PLAYBACK_ERROR to one report per load; cleared by each VIDEO_LOAD_SUCCESS that
	 * starts a session.
	 */
	private boolean errorReported = false;
	/**
	 * Bundle of the last STREAMINFO_ADPOD_STARTED, replayed as CONVIVA_AD_POD_START when a session
	 * starts during an ad.
	 */
	private Bundle adPodBundle;
	
	// seek and duration state
	private boolean seeking;
	/**
	 * Last accepted playhead; 0 means content has not advanced yet in this session.
	 */
	private float playheadSeconds;
	/**
	 * -1 means no playhead sample has been taken since the seek began; otherwise the first sample
	 * after the seek.
	 */
	private float seekTarget;
	/**
	 * Set when VOD content has no usable duration, which keeps Conviva.duration out of content
	 * metadata until VIDEO_STARTED rebuilds it.
	 */
	private boolean needsDuration;
	/**
	 * Lets needsDuration be set only once per reset, so a rebuild that still finds no duration
	 * sends 0 instead of deferring again.
	 */
	private boolean durationChecked;
	
	// last content metadata sent
	private Map<String, Object> contentInfo;

	/**
	 * Object under the "conviva" key of the last EVENT_USER_DATA JSON; its keys are merged into
	 * content metadata by resolveConfigMetadata.
	 */
	private JSONObject userData;

	/**
	 * Resets state before the config and maps exist; the resets only assign fields and allocate
	 * maps, so that order is harmless. The client is initialized with DEBUG logging.
	 */
	public ConvivaManager(Context context)
	{
		resetPlaybackState();
		sessionActive = false;
		resetAdState();
		ContentMetadata.StreamType streamType = ContentMetadata.StreamType.UNKNOWN;
		userData = new JSONObject();
		
		// Get reference to the macro manager
		macroResolver = MacroManager.getInstance();
		
		// Get an instance of our config classes
		config = JalvilixConfig.getInstance().convivaConfig;
		
		// initialize metadata object
		metadata = new HashMap<String, String>();
		configMetadata = new HashMap<String, String>();
		tagMetadata = new HashMap<String, String>();
		
		// Any exception from init or the builders is logged and rethrown, so construction fails
		// rather than returning a manager.
		try {
			// Initialize the Conviva Analytics Client
			Map<String, Object> settings = new HashMap<String, Object>();
			settings.put("gatewayUrl", config.gatewayUrl);
			settings.put("logLevel", ConvivaSdkConstants.LogLevel.DEBUG);
			ConvivaAnalytics.init(context, config.customerKey, settings);
			
			videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);
			adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("ConvivaManager", "Conviva Analytics Manager couldn't be initialized.");
			throw e;
		}

		Logger.logDebug("ConvivaManager", "Conviva Analytics Manager is initialized with config.");
	}

	/**
	 * Device id from the device config, or "NA" when absent; used where the config mapping has no
	 * viewerId.
	 */
	private String getViewerId() {
		String viewerId = JalvilixConfig.getInstance().deviceConfig.get(JalvilixConfig.IdentityParam.deviceId);
		if (viewerId == null) {
			viewerId = "NA";
		}
		return viewerId;
	}
	
	/**
	 * adActive is cleared even without adAnalytics; otherwise the ad is marked STOPPED before it
	 * is ended, and adIndex is copied into lastAdIndex.
	 */
	private void endAd() {
		adActive = false;
		
		if (adAnalytics != null) {
			lastAdIndex = adIndex;
			adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.STOPPED);
			adAnalytics.reportAdEnded();
		}
	}
	
	/**
	 * Matches ignoring case: "midroll" and "postroll" get their labels, while null or any other
	 * value, e.g. "preroll" or "NA", gives "Pre-roll".
	 */
	private String toPodPosition(final String position) {
		if (position != null) {
			if (position.equalsIgnoreCase("midroll")) {
				return "Mid-roll";
			} else if (position.equalsIgnoreCase("postroll")) {
				return "Post-roll";
			}
		}
		return "Pre-roll";
	}
	
	/**
	 * Break-level ad info kept in the adInfo field; buildAdMetadata copies it and overrides per-ad
	 * keys such as assetName, duration, isLive, framework and adStitcher.
	 */
	private HashMap<String, Object> buildAdInfo(Bundle data, final String type, final ConvivaSdkConstants.AdType technology) {
		final HashMap<String, Object> info = new HashMap<String, Object>();
		// The curIsVod default is the inverse of config isLive, so a missing key yields config
		// isLive; curIsVod=true gives isLive false.
		final boolean isLive = ! data.getBoolean("curIsVod", !JalvilixConfig.getInstance().convivaConfig.isLive);
		final String position = toPodPosition(type);
		
		// Duration is truncated to an int and 0, also from a missing key, becomes 1, e.g. 0.4
		// gives 0 and then 1.
		int duration = (int) data.getDouble("duration", 0);
		if (duration == 0) {
			duration++;
		}

		final String defaultViewerId = getViewerId();
		final String defaultPlayerName = "NA";

		final String adStitcher = data.getString("adStitcherType", "NA");

		info.put("Conviva.assetName", defaultPlayerName);
		info.put("Conviva.duration", duration);
		info.put("Conviva.podIndex", podIndex);
		info.put("Conviva.podPosition", position);
		info.put("Conviva.isLive", isLive);
		// A viewerId key in the config mapping takes precedence over the device id.
		info.put("Conviva.viewerId", config.mapping.optString("viewerId", defaultViewerId));
		info.put("Conviva.playerName", macroResolver.replaceMacros(metadata.get("applicationName")));
		info.put("Conviva.framework", SdkInfo.getSdkName());
		info.put("Conviva.frameworkVersion", SdkInfo.getVersion());
		info.put("c3.ad.adStitcher", adStitcher);
		// Any technology other than the two handled values is labelled "NA".
		String technologyString = "NA";
		if (technology == ConvivaSdkConstants.AdType.CLIENT_SIDE) {
			technologyString = "Client Side";
		} else if (technology == ConvivaSdkConstants.AdType.SERVER_SIDE) {
			technologyString = "Server Side";
		}
		info.put("c3.ad.technology", technologyString);
		
		return info;
	}
	
	/**
	 * Content bitrate is sent only with analytics present and a session open.
	 */
	private void reportBitrate(int bitrate) {
		if (videoAnalytics != null && sessionId != NO_SESSION_KEY) {
			videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", bitrate);
		}
	}
	
	private void loadMetadata(Bundle data) {
		// Rebuilds metadata and configMetadata from the bundle; tagMetadata is not cleared here,
		// so earlier tags remain until overwritten key by key or replaced by resetAdState. Config
		// mappings are merged last and override values set here.
		metadata.clear();
		configMetadata.clear();
		
		String assetName = "NA";
		// Vod
		String videoJson = data.getString("videoJson");
		String categoryType = "Null";
		if (videoJson != null) {
			try {
				// A malformed videoJson is caught; entries put before the failing call remain.
				JSONObject vod = new JSONObject(data.getString("videoJson"));
				if (vod.has("def_title")) {
					assetName = vod.getString("def_title");
				}
				if (vod.has("duration")) {
					metadata.put("duration", vod.getString("duration"));
				}
				JSONArray categories = vod.optJSONArray("categories");
				if (categories != null && categories.length() > 0) {
					categoryType = categories.optString(0, "Null");
				}
				if (data.containsKey("streamUrl")) {
					metadata.put("Conviva.streamUrl", data.getString("streamUrl"));
				}

				// video_type "2" is tagged Live; any other value, including a missing key, is
				// tagged VOD.
				tagMetadata.put("c3.cm.contentType", !vod.optString("video_type").equals("2") ? "VOD" : "Live");
				tagMetadata.put("c3.cm.channel", vod.optString("mcp_id", "Null"));
				tagMetadata.put("c3.cm.brand", config.mapping.optString("contentBrand", "Null"));
				tagMetadata.put("c3.cm.categoryType", categoryType);
				tagMetadata.put("c3.cm.name", config.mapping.optString("assetProviderName", "Null"));
				tagMetadata.put("c3.cm.id", vod.optString("upload_id", "Null"));
				// The VOD title fills both series name and show title.
				tagMetadata.put("c3.cm.seriesName", assetName);
				tagMetadata.put("c3.cm.seasonNumber", vod.optString("season", "Null"));
				tagMetadata.put("c3.cm.showTitle", assetName);
				tagMetadata.put("c3.cm.episodeNumber", vod.optString("episode_no", "Null"));
				tagMetadata.put("c3.cm.genre", "Null");
				tagMetadata.put("c3.cm.genreList", "Null");
				tagMetadata.put("c3.cm.utmTrackingUrl", config.mapping.optString("utmTrackingUrl", "Null"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Live
		String streamUrl = getStreamUrl(data);
		String metaDataString = data.getString("metaDataString");
		if (metaDataString != null) {
			try {
				JSONObject metaData = new JSONObject(data.getString("metaDataString"));
				JSONObject event = metaData.optJSONObject("event");
				if (event != null) {
					// The live title replaces any VOD title and falls back to "videotitle" when
					// def_title is absent.
					assetName = event.optString("def_title", "videotitle");
					String tsStart = event.optString("ts_broadcast_start");
					String tsEnd = event.optString("ts_broadcast_end");
					
					// A missing timestamp gives an empty string, and parseLong then throws
					// NumberFormatException, which is caught below.
					Long start = Long.parseLong(tsStart);
					Long end = Long.parseLong(tsEnd);
					
					if (start != null && end != null) {
						// Duration is end minus start in the timestamps' own unit, e.g. 1000 and
						// 4600 give "3600".
						Long duration = end - start;
						metadata.put("duration", String.valueOf(duration));
					}
				}
			} catch(JSONException | NullPointerException | NumberFormatException e) {
				Logger.logError("ConvivaManager", "Can't get metadata for Live");
				e.printStackTrace();
			}
		}

		// Stored even when neither source had a title, then as "NA".
		metadata.put("assetName", assetName);
		// streamUrl was derived from playURL before the live branch; since metadata was cleared,
		// an empty result leaves no streamUrl key.
		if (!streamUrl.isEmpty()) {
			metadata.put("streamUrl", streamUrl);
		}
		try {
			// contextMapping is read only when mapping exists; a failure in either buildMacroMap
			// is logged and keeps whatever was loaded above.
			if (config.mapping != null) {
				if(config.contextMapping != null) {
					configMetadata.putAll(macroResolver.buildMacroMap(config.contextMapping));
				}
				metadata.putAll(macroResolver.buildMacroMap(config.mapping));
			}
		} catch(Exception e) {
			Logger.logError("ConvivaManager", "Can't map metadata");
		}
	}
	
	/**
	 * Unlike reportAdBitrate, this does not require adActive.
	 */
	private void reportAdPlayerState(ConvivaSdkConstants.PlayerState state) {
		if (adAnalytics != null && sessionId != NO_SESSION_KEY) {
			adAnalytics.reportAdMetric("Conviva.playback_state", state);
		}
	}
	
	private String getStreamUrl(Bundle data) {
		String streamUrl = "";

		if (data.containsKey("playURL")) {
			streamUrl = data.getString("playURL");

			try {
				//strip query params
				URI uri = URI.create(streamUrl);
				String scheme = uri.getScheme();
				String host = uri.getHost();
				String path = uri.getPath();
				if (scheme != null && host != null && path != null){
					streamUrl = scheme + "://" + host + path;
				}
			} catch (Exception e) {
				Logger.logError("ConvivaManager", e.getMessage());
			}
		}
		return streamUrl;
	}
	
	/**
	 * Ad bitrate needs an active ad as well as an open session.
	 */
	private void reportAdBitrate(int bitrate) {
		if (adAnalytics != null && sessionId != NO_SESSION_KEY && adActive) {
			adAnalytics.reportAdMetric("Conviva.playback_bitrate", bitrate);
		}
	}
	
	private void reportPlayerState(ConvivaSdkConstants.PlayerState state) {
		if (videoAnalytics != null && sessionId != NO_SESSION_KEY) {
			videoAnalytics.reportPlaybackMetric("Conviva.playback_state", state);
		}
	}
	
	/**
	 * A non-empty adTitle wins; otherwise the ad id, or "NA".
	 */
	private String getAdTitle(Bundle data) {
		if (data.containsKey("adTitle") && data.getString("adTitle", "").length() > 0) {
			return data.getString("adTitle");
		}
		return getAdId(data);
	}
	
	/**
	 * Starts from a copy of adInfo so break-level fields stay and per-ad values override them.
	 * curIsVod defaults to true here, so a missing key gives isLive false.
	 */
	private HashMap<String, Object> buildAdMetadata(final Bundle data) {
		HashMap<String, Object> info = new HashMap<String, Object>(adInfo);
		final boolean isLive = !data.getBoolean("curIsVod", true);
		final String adId = getAdId(data);
		final String adTitle = getAdTitle(data);
		// Framework name and version come from the bundle when present, otherwise fixed defaults.
		String frameworkName = data.getString("frameworkName") != null ? data.getString("frameworkName") : "Jalvilix Android SDK";
		String frameworkVersion = data.getString("frameworkVer") != null ? data.getString("frameworkVer") : "6.1.1";

		info.put("Conviva.assetName", adTitle);

		String streamUrl = macroResolver.replaceMacros(metadata.get("streamUrl"));
		// A missing or empty URL is replaced by the current time in milliseconds as a string.
		streamUrl = (streamUrl == null || streamUrl.isEmpty()) ? String.valueOf(new Timestamp(System.currentTimeMillis()).getTime()) : streamUrl;
		info.put("Conviva.streamUrl", streamUrl);
		info.put("Conviva.framework", frameworkName);

		info.put("Conviva.frameworkVersion", frameworkVersion);
		info.put("Conviva.isLive", isLive);
		// Raw bundle values pass through unconverted; missing keys give null.
		info.put("Conviva.duration", data.get("duration"));
		info.put("Conviva.encodedFrameRate", 30);
		// A missing or empty CDN provider is reported as "NA".
		if (cdnProvider != null && !cdnProvider.isEmpty()) {
			info.put("Conviva.defaultResource", cdnProvider);
		} else {
			info.put("Conviva.defaultResource", "NA");
		}
		
		// Tags
		info.put("c3.ad.technology", "ima".equals(data.getString("adStitcherType")) ? "Client Side" : "Server Side");
		info.put("c3.ad.id", adId);
		info.put("c3.ad.system", data.getString("system", "NA"));
		info.put("c3.ad.position", toPodPosition(data.getString("type", "NA")));
		info.put("c3.ad.isSlate", "false");
		info.put("c3.ad.mediaFileApiFramework", "NA");
		info.put("c3.ad.adStitcher", "NA");
		info.put("c3.ad.firstAdSystem", data.getString("firstAdSystem", "NA"));
		info.put("c3.ad.firstAdId", data.getString("firstAdId", "NA"));
		info.put("c3.ad.firstCreativeId", data.getString("firstCreativeId", "NA"));
		info.put("c3.ad.creativeId", data.getString("creativeId", "NA"));
		info.put("c3.ad.sequence", data.get("seq"));

		return info;
	}
	
	/**
	 * Tries "adid", then "adId", then "adID"; the first key present decides even if its value is
	 * null, and none gives "NA".
	 */
	private String getAdId(Bundle data) {
		String key = "adid";
		if (data.containsKey(key)) {
		} else if (data.containsKey((key = "adId"))) {
		} else if (data.containsKey((key = "adID"))) {
		} else {
			return "NA";
		}
		return data.getString(key);
	}
	
	/**
	 * The ad is ended before its break so it closes inside the break; each step is skipped when
	 * not active.
	 */
	private void endAdBreaks(Bundle data) {
		if (adActive) {
			reportEvent(ConvivaEvent.CONVIVA_AD_END, data);
		}
		if (adPodActive) {
			reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
		}
	}
	
	/**
	 * Runs on every session start, registering the callback and sending framework name and
	 * version; failures are logged only.
	 */
	private void setupPlayerInfo() {
		if (videoAnalytics == null) {
			Logger.logDebug("ConvivaManager", "Cannot create player state instance. Client doesn't exist.");
			return;
		}
		try {
			videoAnalytics.setCallback(this);
			Map<String, Object> sdkMetadata = new HashMap<String, Object>();
			sdkMetadata.put("Conviva.framework", SdkInfo.getSdkName());
			sdkMetadata.put("Conviva.frameworkVersion", SdkInfo.getVersion());
			videoAnalytics.setPlayerInfo(sdkMetadata);
		} catch (Exception e) {
			Logger.logDebug("ConvivaManager", "Cannot create player state instance:");
			e.printStackTrace();
		}
	}
	
	private void endSession() {
		// sessionId is cleared first, so guarded report methods called during teardown send
		// nothing. The open ad and break are ended directly, and resetPlaybackState then clears
		// their flags along with seek, playhead and metadata.
		sessionId = NO_SESSION_KEY;

		if (adAnalytics != null && adActive) {
			adAnalytics.reportAdEnded();
		}

		if (videoAnalytics != null && adPodActive) {
			videoAnalytics.reportAdBreakEnded();
		}

		if (videoAnalytics != null) {
			videoAnalytics.reportPlaybackEnded();
		}

		resetPlaybackState();
	}
	
	/**
	 * Closes any open session, then releases ad analytics, then video analytics after detaching
	 * the callback, then the client; the nulls turn later guarded reports into no-ops.
	 */
	@Override
	public void release() {
		sessionActive = false;
		// Finish session if it's still alive.
		endSession();

		if (adAnalytics != null) {
			adAnalytics.release();
			adAnalytics = null;
		}

		if (videoAnalytics != null) {
			videoAnalytics.setCallback(null);
			videoAnalytics.release();
			videoAnalytics = null;
		}

		// Release Conviva Analytics Client
		ConvivaAnalytics.release();
	}
	
	/**
	 * Returns false for every event.
	 */
	@Override
	public boolean onPlayerEvent(final PlayerEvent event, final String code, final Bundle data) {
		switch (event) {
			case AD_LOADED: {
				reportEvent(ConvivaEvent.CONVIVA_AD_LOAD, data);
				break;
			}
			case AD_FAILURE: {
				reportEvent(ConvivaEvent.CONVIVA_AD_SESSION_ERROR, data);
				break;
			}
			case VIDEO_LOAD_SUCCESS: {
				// BUFFERING_START when retrying
				boolean isRetrying = data.getBoolean("isRetrying", false);

				boolean isGoingToLive = data.getBoolean("isGoingToLive", false);
				// Switching to live with a session open keeps that session; a retry only reports
				// buffering instead of a new session.
				if (isGoingToLive && (sessionId != NO_SESSION_KEY)) {
					break;
				} else if (isRetrying) {
					reportEvent(ConvivaEvent.CONVIVA_BUFFERING_START, data);
					break;
				}

				// An open session is ended before state is reset, so each successful load gets a
				// fresh session with freshly loaded metadata.
				if (sessionId != NO_SESSION_KEY) {
					reportEvent(ConvivaEvent.CONVIVA_SESSION_END, data);
				}
				
				resetPlaybackState();
				errorReported = false;
				sessionActive = true;
				loadMetadata(data);
				reportEvent(ConvivaEvent.CONVIVA_SESSION_START, data);
			} break;
			case VIDEO_LOAD_FAILURE: {
				sessionActive = false;
				// The event's string form becomes the error reason, written into the caller's
				// bundle.
				data.putString("reason", event.toString());
				reportEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, data);
				break;
			}
			case NEW_PROGRAM_WILL_START: {
				endAdBreaks(data);
				break;
			}
			case NEW_PROGRAM_METADATA: {
				// Metadata text containing "exception" is logged and otherwise ignored.
				if(data.containsKey("metaDataString")
						&& data.getString("metaDataString").contains("exception")){
					Logger.logDebug("ConvivaManager",  data.getString("metaDataString", ""));
					break;
				}

				// A non-empty earlier stream URL is put back over whatever the reload produced, so
				// the URL stays the same across program changes; content info is resent without a
				// new session.
				String url = metadata.get("streamUrl");

				loadMetadata(data);

				if (url != null && !url.isEmpty()) {
					metadata.put("streamUrl", url);
				}

				updateContentInfo();
				break;
			}
		}
		return false;
	}

	/**
	 * Handles seek start, ad completion, pod end, user data and CDN changes, then returns whatever
	 * the superclass handler returns.
	 */
	@Override
	public boolean onAdEvent(PlayerEvents.AdEvent2 event, Bundle data) {
		switch (event) {
			case EVENT_SEEK_STARTED: {
				seeking = true;
				reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_START, data);
			} break;
			case EVENT_AD_COMPLETE: {
				if (lastAdIndex == adIndex && adActive) {
					reportEvent(ConvivaEvent.CONVIVA_AD_END, data);
				}
			} break;
			case EVENT_AD_POD_END: {
				if (adPodActive) {
					reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
				}
			} break;
			case EVENT_USER_DATA: {
				String json = data.getString("userData");
				if (json != null) {
					try {
						JSONObject userData = new JSONObject(json);
						// Replaced even when the new JSON has no "conviva" object, which leaves
						// null; takes effect the next time content metadata is built.
						this.userData = userData.optJSONObject("conviva");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} break;
			case EVENT_JALVILIX_STREAM_METADATA_CHANGED: {
				if(data != null) {
					// A missing key still clears cdnProvider, but content info is resent only when
					// a provider is present.
					cdnProvider = data.getString("jalvilixCDNProvider");
					if (cdnProvider != null) {
						updateContentInfo();
					}
				}
			} break;
		}

		return super.onAdEvent(event, data);
	}
	
	/**
	 * Returns false for every event.
	 */
	@Override
	public boolean onPlaybackEvent(PlaybackEvent event, Bundle data) {
		switch (event) {
			case VIDEO_BITRATE_CHANGED: {
				reportEvent(ConvivaEvent.CONVIVA_BITRATE_UPDATE, data);
				break;
			}
			case IMA_AD_SKIPPED: {
				reportEvent(ConvivaEvent.CONVIVA_AD_SKIPPED, data);
				break;
			}
			case STREAMINFO_AD_STARTED: {
				reportEvent(ConvivaEvent.CONVIVA_AD_START, data);
				break;
			}
			case STREAMINFO_ADPOD_STARTED: {
				// Saved so a later session start can replay it; a break already open is ended
				// first, so consecutive pods each get a start and an end.
				adPodBundle = data;
				if (adPodActive) {
					reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
				}
				reportEvent(ConvivaEvent.CONVIVA_AD_POD_START, data);
			} break;
			case STREAMINFO_CONTENT_STARTED: {
				endAdBreaks(data);
				break;
			}
			case VIDEO_PREPARED: {
				// Content info is resent here even when the provider is missing, leaving
				// cdnProvider null.
				String cdnProvider = data.getString("jalvilixCDNProvider");
				this.cdnProvider = cdnProvider;
				updateContentInfo();
				break;
			}
			case VIDEO_PLAYBACK_ERROR: {
				// Only the first playback error per load is reported; a session is opened first if
				// none exists, so the error has a session to attach to.
				if (!errorReported) {
					errorReported = true;
					// Start a session first if none is active
					if (sessionId == NO_SESSION_KEY) {
						reportEvent(ConvivaEvent.CONVIVA_SESSION_START, data);
					}
					data.putString("reason", event.toString());
					reportEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, data);
				}
				break;
			}
			case VIDEO_PLAYHEAD: {
				// Division happens on the long before conversion, so playTime is truncated, e.g.
				// 2750 gives 2.0.
				float playTime = data.getLong("ts", 0) / 1000;
				// The playhead counts as moved when it differs from the stored value by more than
				// 0.5.
				boolean playHeadChanged = Math.abs(playheadSeconds - playTime) > 0.5f;
				// The first sample after a seek becomes the target; the seek ends once the stored
				// playhead differs from it by more than 0.1. With samples 30, 31 and 32, 30 sets
				// the target, 31 compares stored 30 and does nothing, 32 compares stored 31 and
				// ends the seek.
				if (seeking) {
					if (seekTarget == -1.0f) {
						seekTarget = playTime;
						playheadSeconds = playTime;
					} else if (Math.abs(playheadSeconds - seekTarget) > 0.1f) {
						seeking = false;
						seekTarget = -1.0f;
						reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, data);
					}
				}

				// VIDEO_PLAY_STARTED when playheadtime starts incrementing
				if (playheadSeconds == 0f && playTime > 0f && !data.getBoolean("curIsAd", false)) {
					// Reached when non-ad content first moves off 0: leftover ad breaks are closed
					// and PLAYING is reported.
					endAdBreaks(data);
					playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
					reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, data);
				}

				// Report PLAYING again once the playhead moves after a stop or buffering
				if (playbackState != PlaybackState.PLAYBACK_STATE_PLAYING) {
					// When not PLAYING, PLAYING is reported again only from STOP or BUFFERING with
					// a moved playhead; any other case, e.g. PAUSED or an ad break, drops the
					// sample without updating playheadSeconds.
					if (playHeadChanged && (playbackState == PlaybackState.PLAYBACK_STATE_STOP ||
							playbackState == PlaybackState.PLAYBACK_STATE_BUFFERING)) {
						playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
						reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, data);
					} else {
						break;
					}
				}
				playheadSeconds = playTime;
			} break;
			case VIDEO_STARTED: {
				endAdBreaks(data);
				// A duration deferred by buildContentMetadata is retried once here by rebuilding
				// and resending content info.
				if (needsDuration) {
					needsDuration = false;
					updateContentInfo();
				}
				reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, data);
				break;
			}
			case VIDEO_PAUSED: {
				reportEvent(ConvivaEvent.CONVIVA_PLAYER_PAUSED, data);
				break;
			}
			case VIDEO_RESUMED: {
				if (seeking) {
					seeking = false;
					reportEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, data);
				}
				reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, data);
				break;
			}
			case VIDEO_BUFFERING_STARTED: {
				// During an ad, buffering goes to the ad only and the content state is left as it
				// is.
				if (adActive) {
					if (adAnalytics != null) {
						adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.BUFFERING);
					}
					break;
				}
				endAdBreaks(data);

				// Content buffering is reported only once playback has started; earlier buffering
				// falls under the BUFFERING state sent at session start.
				if (playbackState != PlaybackState.PLAYBACK_STATE_PLAYING || !(playheadSeconds > 0)) {
					break;
				}

				reportEvent(ConvivaEvent.CONVIVA_BUFFERING_START, data);
			} break;
			case VIDEO_BUFFERING_COMPLETED: {
				if (adActive) {
					if (adAnalytics != null) {
						adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
					}
					break;
				}

				// PLAYING is resent only if the local state is still PLAYING; after
				// CONVIVA_BUFFERING_START the state is BUFFERING, so the next moving playhead
				// sample reports PLAYING instead.
				if (playbackState != PlaybackState.PLAYBACK_STATE_PLAYING || !(playheadSeconds > 0)) {
					break;
				}

				// VIDEO_START after BUFFERING completes if last reported state was PLAYING
				reportEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, data);
			} break;
			case VIDEO_PLAYLIST_COMPLETED: {
				// The flag is cleared in the caller's bundle before the ad break is ended.
				boolean isAd = data.getBoolean("curIsAd", false);
				if (isAd) {
					data.putBoolean("curIsAd", false);
					endAdBreaks(data);
				}
			} break;
			case VIDEO_ENDED: {
				// Ending while switching to live keeps the session, and nothing is sent when no
				// session was marked active; after the session ends, ad state and metadata are
				// reset.
				boolean isGoingToLive = data.containsKey("isGoingToLive") ? data.getBoolean("isGoingToLive", false) : false;
				if (isGoingToLive || !sessionActive) {
					break;
				}
				reportEvent(ConvivaEvent.CONVIVA_SESSION_END, data);
				resetAdState();
			} break;
		}
		return false;
	}

	/**
	 * Each ConvivaEvent updates the local flags and forwards to the analytics objects; some cases
	 * call back into this method, e.g. a session start during an ad replays the pod start.
	 */
	public void reportEvent(ConvivaEvent event, Bundle data) {
		switch (event) {
			case CONVIVA_SESSION_START: {
				// The session must exist before player info and the initial BUFFERING state, since
				// the state report is skipped while sessionId is NO_SESSION_KEY.
				createSession();
				setupPlayerInfo();
				reportPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);
				// A bitrate known before the session started is resent to the ad or content side.
				if (bitrateKbps > 0) {
					if (!adActive) {
						reportBitrate(bitrateKbps);
					} else {
						reportAdBitrate(bitrateKbps);
					}
				}

				// During an ad the saved pod bundle is replayed so the new session opens inside an
				// ad break; otherwise the state starts as STOP.
				if (adActive) {
					reportEvent(ConvivaEvent.CONVIVA_AD_POD_START, adPodBundle);
					break;
				}
				playbackState = PlaybackState.PLAYBACK_STATE_STOP;
			} break;
			case CONVIVA_SESSION_ERROR: {
				String reason = data.getString("reason");
				if (reason == null) {
					reason = "VIDEO_ERROR";
				}

				// An active ad is failed and ended first, and clearing adActive lets the content
				// error and endSession below run; an open pod is closed before the session ends.
				if (adActive && adAnalytics != null) {
					adActive = false;
					adAnalytics.reportAdError(reason, ConvivaSdkConstants.ErrorSeverity.FATAL);
					adAnalytics.reportAdEnded();
				}

				if(adPodActive){
					reportEvent(ConvivaEvent.CONVIVA_AD_POD_END, data);
				}

				if (videoAnalytics != null && !adActive) {
					videoAnalytics.reportPlaybackError(reason, ConvivaSdkConstants.ErrorSeverity.FATAL);
					endSession();
				}
			} break;
			case CONVIVA_AD_SESSION_ERROR: {
				// Failure info is the current adInfo with this bundle's per-ad values layered on
				// top.
				HashMap<String, Object> buildAdInfo = buildAdMetadata(data);
				adAnalytics.setAdInfo(buildAdInfo);
				adAnalytics.reportAdFailed(data.getString("message"));
			} break;
			case CONVIVA_SESSION_END: {
				endSession();
			} break;
			case CONVIVA_PLAYER_PAUSED: {
				// curIsAd routes the report to the ad or the content, but the local state becomes
				// PAUSED either way.
				boolean isAd = data.getBoolean("curIsAd", false);

				if (isAd) {
					reportAdPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
				} else {
					reportPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
				}
				playbackState = PlaybackState.PLAYBACK_STATE_PAUSED;
			} break;
			case CONVIVA_PLAYER_PLAYING: {
				boolean isAd = data.getBoolean("curIsAd", false);

				if (isAd) {
					reportAdPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
				} else {
					reportPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
				}
				
				playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
				
				// The last known bitrate is resent to the content with each play report.
				if (bitrateKbps > 0) {
					reportBitrate(bitrateKbps);
				}
			} break;
			case CONVIVA_BUFFERING_START: {
				reportPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);
				playbackState = PlaybackState.PLAYBACK_STATE_BUFFERING;
			} break;
			case CONVIVA_BITRATE_UPDATE: {
				// Bundle value divided by 1000, e.g. 2500000 gives 2500; a missing key gives 0,
				// replaces the stored value and reports nothing.
				bitrateKbps = data.getInt("bitrate", 0) / 1000;

				if (bitrateKbps > 0) {
					boolean currentlyAd = data.getBoolean("curIsAd", false);
					// Goes to the ad only inside a break with curIsAd set; reportAdBitrate further
					// requires an active ad.
					if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS && currentlyAd) {
						reportAdBitrate(bitrateKbps);
					} else {
						reportBitrate(bitrateKbps);
					}
				}
			} break;
			case CONVIVA_PLAYER_SEEK_START: {
				// Seek position truncated to an int; a missing key gives 0.
				int seekPos = (int) data.getDouble("seekPos", 0);
				if (videoAnalytics != null && sessionId != NO_SESSION_KEY) {
					videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", seekPos);
				}
			} break;
			case CONVIVA_PLAYER_SEEK_END: {
				if (videoAnalytics != null && sessionId != NO_SESSION_KEY) {
					videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended");
				}
			} break;
			case CONVIVA_AD_LOAD: {
				// A load ends any ad still marked active. "ima", ignoring case, means client side;
				// any other value, including a missing key, means server side. The field keeps the
				// break-level map, while the local adInfo shadows it with the full per-ad map sent
				// in the load report.
				if (adActive) {
					endAd();
				}
				
				String adType = data.getString("type");
				String adStitcherType = data.getString("adStitcherType", "");
				final ConvivaSdkConstants.AdType technology = adStitcherType.equalsIgnoreCase("ima") ? ConvivaSdkConstants.AdType.CLIENT_SIDE : ConvivaSdkConstants.AdType.SERVER_SIDE;

				// Build initial event info
				adInfo = buildAdInfo(data, adType, technology);

				// Build and update full event info
				HashMap<String, Object> adInfo = buildAdMetadata(data);

				if (adAnalytics != null) {
					adAnalytics.reportAdLoaded(adInfo);
				}
				
			} break;
			case CONVIVA_AD_START: {
				// An active ad is ended before the next starts; adActive is set before the bitrate
				// report below, which requires it.
				if (adActive) {
					endAd();
				}

				adActive = true;

				// Build and update full event info
				HashMap<String, Object> adInfo = buildAdMetadata(data);

				if (adAnalytics != null) {
					adAnalytics.setAdInfo(adInfo);
					adAnalytics.reportAdStarted();
					adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
				}

				if (data.containsKey("adBitrate")) {
					int adBitrate = data.getInt("adBitrate", 0);
					reportAdBitrate(adBitrate);
				}
			} break;
			case CONVIVA_AD_SKIPPED: {
				if(adAnalytics != null){
					adAnalytics.reportAdSkipped();
				}
			} break;
			case CONVIVA_AD_POD_START: {
				// Flags, state and podIndex change even with no session open; only the break
				// report needs one.
				adPodActive = true;

				playbackState = PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS;
				
				String adType = data.getString("type");
				String adStitcherType = data.getString("adStitcherType", "");
				ConvivaSdkConstants.AdPlayer adPlayer =  ConvivaSdkConstants.AdPlayer.CONTENT;
				ConvivaSdkConstants.AdType technology = ConvivaSdkConstants.AdType.SERVER_SIDE;
				// "ima", ignoring case, means a separate ad player and client side; anything else,
				// including a missing key, means the content player and server side.
				if (adStitcherType.equalsIgnoreCase("ima")){
					adPlayer = ConvivaSdkConstants.AdPlayer.SEPARATE;
					technology = ConvivaSdkConstants.AdType.CLIENT_SIDE;
				}

				// Incremented before buildAdInfo, so the first break in a session reports podIndex
				// 1.
				podIndex++;

				adInfo = buildAdInfo(data, adType, technology);

				if (videoAnalytics != null && sessionId != NO_SESSION_KEY) {
					videoAnalytics.reportAdBreakStarted(adPlayer, technology);
				}
			} break;
			case CONVIVA_AD_END: {
				endAd();
			} break;
			case CONVIVA_AD_POD_END: {
				// Closing a break sets the state to STOP, so the next moving playhead sample
				// reports PLAYING again.
				adPodActive = false;
				playbackState = PlaybackState.PLAYBACK_STATE_STOP;

				if (videoAnalytics != null && sessionId != NO_SESSION_KEY) {
					videoAnalytics.reportAdBreakEnded();
				}
			} break;
		}
	}
	
	public void createSession() {
		try {
			// contentInfo keeps the map sent with the playback request. Any exception, including
			// from a null videoAnalytics, is logged and leaves sessionId unchanged.
			Map<String, Object> contentMetadata = buildContentMetadata();
			contentInfo = contentMetadata;
			videoAnalytics.reportPlaybackRequested(contentMetadata);
			sessionId = videoAnalytics.getSessionId();
			// If the returned id equals NO_SESSION_KEY, guarded reports stay skipped.
			if (sessionId != NO_SESSION_KEY) {
				Logger.logDebug("ConvivaManager", "Session ID created :: " + sessionId);
			} else {
				Logger.logDebug("ConvivaManager", "Session key NOT created.");
			}
		} catch (Exception e) {
			Logger.logError("ConvivaManager", "Conviva Analytics Manager couldn't be created.");
		}
	}

	/**
	 * Besides the ad flags, clears the stored bitrate and replaces metadata and tagMetadata, so
	 * metadata must be loaded again before the next session start.
	 */
	public void resetAdState() {
		adPodBundle = null;
		bitrateKbps = -1;
		adActive = false;
		adPodActive = false;
		metadata = new HashMap<String, String>();
		tagMetadata = new HashMap<String, String>();
		adInfo = new HashMap<String, Object>();
	}

	/**
	 * Returns session, seek, ad and duration state to start values and replaces metadata,
	 * contentInfo and adInfo; tagMetadata, configMetadata, bitrate, cdnProvider, errorReported and
	 * sessionActive are kept.
	 */
	public void resetPlaybackState() {
		podIndex = 0;
		adIndex = -1;
		lastAdIndex = -1;
		sessionId = NO_SESSION_KEY;
		playheadSeconds = 0;
		playbackState = PlaybackState.PLAYBACK_STATE_STOP;
		seeking = false;
		adActive = false;
		adPodActive = false;
		needsDuration = false;
		durationChecked = false;
		seekTarget = -1f;
		metadata = new HashMap<>();
		contentInfo = new HashMap<>();
		adInfo = new HashMap<String, Object>();
	}

	/**
	 * Builds the map in layers: core fields, then context and user data keys, then duration, then
	 * tags and config metadata, each putAll overriding earlier keys of the same name. Any
	 * exception stops the build, and the partly filled map is returned.
	 */
	public Map<String, Object> buildContentMetadata() {
		Map<String, Object> contentMetadata = new HashMap<String, Object>();
		try {
			// A non-empty stream-type macro decides liveness, "live" ignoring case; otherwise the
			// config flag.
			String streamMacro = macroResolver.replaceMacros("{{STREAMTYPE}}");
			boolean isLive;
			if(streamMacro != null && !streamMacro.isEmpty()){
				isLive = streamMacro.equalsIgnoreCase("live");
			} else {
				isLive = JalvilixConfig.getInstance().convivaConfig.isLive;
			}
			String streamUrl = macroResolver.replaceMacros(metadata.get("streamUrl"));
			streamUrl = (streamUrl == null || streamUrl.isEmpty()) ? String.valueOf(new Timestamp(System.currentTimeMillis()).getTime()) : streamUrl;
			contentMetadata.put("Conviva.streamUrl", streamUrl);
			// Asset name comes from metadata through macros; without one the program-name macro is
			// tried, and if it resolves to its own literal text the title macro is used.
			String assetName = metadata.get("assetName") != null ?
					macroResolver.replaceMacros(metadata.get("assetName")) : macroResolver.replaceMacros("[[PROGRAM_NAME]]");
			assetName = assetName.equals("[[PROGRAM_NAME]]") ? macroResolver.replaceMacros("{{TITLE}}") : assetName;
			contentMetadata.put("Conviva.assetName", assetName);

			contentMetadata.put("Conviva.isLive", isLive);

			String viewerId =  getViewerId();
			// A viewerId in the config mapping takes precedence over the device id.
			contentMetadata.put("Conviva.viewerId", config.mapping.optString("viewerId", viewerId));

			String playerName = metadata.get("applicationName");
			contentMetadata.put("Conviva.playerName", (playerName == null || playerName.isEmpty()) ? macroResolver.replaceMacros("{{PLAYER_NAME}}") : playerName);

			String defaultResource = macroResolver.replaceMacros(metadata.get("defaultResource"));
			// Resolved defaultResource from metadata, else cdnProvider, which may be null.
			contentMetadata.put("Conviva.defaultResource", (defaultResource == null || defaultResource.isEmpty()) ?  cdnProvider : defaultResource);
			
			// Context and user data values override same-named core fields above.
			Map<String, String> headerMetadata = resolveConfigMetadata();
			if(!headerMetadata.isEmpty()){
				contentMetadata.putAll(headerMetadata);
			}

			// For VOD the duration is left out until a non-zero value is known
			String durationStr = (!needsDuration && metadata.get("duration") != null) ?
					macroResolver.replaceMacros(metadata.get("duration")) : macroResolver.replaceMacros("{{VIDEO_LENGTH}}");
			// While needsDuration is true the video-length macro is parsed, but the duration stays
			// out. Parsing truncates, e.g. "95.7" gives 95. For VOD, 0 or an unparsable value on
			// the first check sets needsDuration; once durationChecked is set, the value, or 0, is
			// sent.
			int duration = 0;
			try {
				duration = (int) Double.parseDouble(durationStr);
				if (!isLive && duration == 0) {
					if (!durationChecked) {
						 needsDuration = true;
						 durationChecked = true;
					}
				}
			} catch(NumberFormatException nfe) {
				if (!isLive && !durationChecked) {
					needsDuration = true;
					durationChecked = true;
				}

			}
			if (isLive) {
				// Live content reports 86400 in place of any parsed value.
				duration = 86400;
			}

			if(!needsDuration) {
				contentMetadata.put("Conviva.duration", duration);
			}

			// Frame rate is a fixed 30.
			contentMetadata.put("Conviva.encodedFrameRate", 30);
			// Tags, then config context values, override any same-named keys set above.
			contentMetadata.putAll(tagMetadata);
			contentMetadata.putAll(configMetadata);
		} catch (Exception e) {
			Logger.logDebug("ConvivaManager", "Error creating Conviva content metadata:" + e.getLocalizedMessage());
		 }

		return contentMetadata;
	}

	/**
	 * Returns an empty map when contextMapping or configMetadata is null.
	 */
	private HashMap<String, String> resolveConfigMetadata(){
		HashMap<String,String> contextHeaderMetadata = new HashMap<String, String>();
		// Map of metadata from config
		JSONObject contextMapping = config.contextMapping;
		// Each context mapping key is resolved from configMetadata through macros, then userData
		// keys override same-named entries; userData is used only when contextMapping exists.
		if(contextMapping != null && configMetadata != null){
			Iterator<String> keys = contextMapping.keys();
			while (keys.hasNext()){
				String key = keys.next();
				contextHeaderMetadata.put(key, macroResolver.replaceMacros(configMetadata.get(key)));
			}

			if(userData != null){
				Iterator<String> _keys = userData.keys();
				while (_keys.hasNext()){
					String key = _keys.next();
					String value = userData.optString(key);
					contextHeaderMetadata.put(key, macroResolver.replaceMacros(value));
				}
			}
		}
		return contextHeaderMetadata;
	}

	/**
	 * Rebuilds content metadata and pushes it to videoAnalytics without starting a session; also
	 * reached before any session exists, e.g. on VIDEO_PREPARED.
	 */
	public Map<String, Object> updateContentInfo(){
		Map<String, Object> _contentInfo = buildContentMetadata();
		contentInfo = _contentInfo;

		if(videoAnalytics != null){
			videoAnalytics.setContentInfo(_contentInfo);
		}

		return contentInfo;
	}
}
