/*
 * Reports player activity to the comScore streaming SDK. The constructor configures and starts
 * Analytics from the comScore config. The player, ad and playback callbacks turn events into
 * content and ad start/end notifications. Metadata is gathered into metadataMap from the loaded
 * video's JSON, program metadata, a configured macro mapping or user data, and is read when
 * content starts. The flags adInProgress, contentPlaying, isVideoOnDemand, isLive and
 * playheadPending carry state between callbacks and decide which notification each event sends,
 * and every notification passes through fireStreamingEvent.
 */
package com.jalvilix.androidsdk.adobe;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.api.v2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for initiating the ComScore video SDK and firing the relevant events.
 */
public class ComScoreManager extends PlayerEventListener {

    /**
     * Internal events accepted by fireStreamingEvent; each maps to one ad-start, content-start or
     * end notification.
     */
    private enum PlaybackEvent {
        PREROLL_START, MIDROLL_START, POSTROLL_START, AD_STOP, CONTENT_START, CONTENT_STOP
    }

    private static final String TAG = "ComScoreManager";

    /**
     * The only metadataMap keys copied into the content's custom labels, so keys such as c8 and
     * ns_st_pu never become labels.
     */
    private static final ImmutableSet<String> customLabelKeys;

    static {
        ImmutableSet.Builder<String> customLabelKeysBuilder = ImmutableSet.builder();
        customLabelKeysBuilder.add(new String[]{"ns_st_ci", "ns_st_cl", "c3", "c4", "c6", "ns_st_st", "ns_st_pr",
                "ns_st_ep"});
        customLabelKeys = customLabelKeysBuilder.build();
    }

    /**
     * Wall-clock millis of the last EVENT_STREAM_CHANGED; 0 means no stream change is waiting to
     * be handled on a playhead event.
     */
    private long streamChangedTime;

    /**
     * Created once in the constructor and used for every notification; its playback session is
     * opened lazily by fireStreamingEvent.
     */
    private StreamingAnalytics streamingAnalytics;

    /**
     * Last content metadata built by fireContentStart, attached to each ad as its related content;
     * stays null until content first starts.
     */
    private ContentMetadata contentMetadata = null;

    private boolean isVideoOnDemand;
    private boolean adInProgress;
    private boolean contentPlaying;
    private boolean playbackSessionCreated;
    private boolean isLive;
    /**
     * Set while a live stream is waiting for its content to be restarted on a playhead event;
     * cleared when program metadata starts the content.
     */
    private boolean playheadPending = false;

    private final MacroManager metadataBuilder = MacroManager.getInstance();

    /**
     * Cleared and refilled on each video load, program metadata and stream change;
     * fireContentStart reads it, falling back to "*null" per missing key.
     */
    private HashMap<String, String> metadataMap;

    /**
     * The "comscore" object from the latest EVENT_USER_DATA; null until then, and merged last so
     * its values override other metadata.
     */
    private JSONObject userMetadata;

    public ComScoreManager(Context context) {
        // A missing, empty or "[appname]" app name falls back to "JalvilixAndroidApp".
        String appName = JalvilixConfig.getInstance().comscoreConfig.getStringByKey(JalvilixConfig.ComscoreParam.appname.toString());
        if (appName == null || appName.isEmpty() || appName.equalsIgnoreCase("[appname]")) {
            appName = "JalvilixAndroidApp";
        }

        // The publisher id comes from the c2 config entry; client, app name and update mode are
        // all set on the Analytics configuration before Analytics.start is called.
        PublisherConfiguration comScorePublisherConfig = new PublisherConfiguration.Builder()
                .publisherId(JalvilixConfig.getInstance().comscoreConfig
                        .getStringByKey(JalvilixConfig.ComscoreParam.c2.toString()))
                .build();
        Analytics.getConfiguration().addClient(comScorePublisherConfig);
        Analytics.getConfiguration().setApplicationName(appName);
        Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);
        Analytics.start(context);

        streamingAnalytics = new StreamingAnalytics();

        // Implementation and project ids are optional and are only set when the config has a value
        // for them.
        if (JalvilixConfig.getInstance().comscoreConfig.getStringByKey(JalvilixConfig.ComscoreParam.implementation_id.toString()) != null) {
            streamingAnalytics.setImplementationId(JalvilixConfig.getInstance().comscoreConfig
                    .getStringByKey(JalvilixConfig.ComscoreParam.implementation_id.toString()));
        }

        if (JalvilixConfig.getInstance().comscoreConfig.getStringByKey(JalvilixConfig.ComscoreParam.project_id.toString()) != null) {
            streamingAnalytics.setProjectId(JalvilixConfig.getInstance().comscoreConfig
                    .getStringByKey(JalvilixConfig.ComscoreParam.project_id.toString()));
        }

        metadataMap = new HashMap<>();

        contentPlaying = false;

        Logger.logDebug(TAG, "ComScore Analytics Manager is initialized.");
    }

    /**
     * Fires ad start event
     *
     * @param adType is type of ad (in ComScore format) started, can be one of pre-roll, mid-roll and post-roll
     */
    private void fireAdStart(int adType) {
        // The ad's related content is whatever fireContentStart built last, so an ad before any
        // content start passes null.
        Logger.logDebug(TAG, "Firing ad start event: " + metadataMap);
        AdvertisementMetadata.Builder advertisementMetadataBuilder = new AdvertisementMetadata.Builder();
        advertisementMetadataBuilder.mediaType(adType);
        AdvertisementMetadata advertisementMetadata = advertisementMetadataBuilder.relatedContentMetadata(contentMetadata)
                .build();
        streamingAnalytics.setMetadata(advertisementMetadata);
        streamingAnalytics.notifyPlay();
        adInProgress = true;
    }

    /**
     * fires streaming tag events report to comScore
     *
     * @param playbackEvent is one of different playback event
     */
    private void fireStreamingEvent(PlaybackEvent playbackEvent) {
        Logger.logDebug(TAG, "ComScore streaming tag event: " + playbackEvent.toString() + " fired.");

        // The session is created on the first event only and the flag is never reset, so one
        // manager keeps one playback session for its lifetime.
        if (!playbackSessionCreated) {
            streamingAnalytics.createPlaybackSession();
            playbackSessionCreated = true;
        }


        if (playbackEvent == PlaybackEvent.PREROLL_START) {
            fireAdStart(211);
        } else if (playbackEvent == PlaybackEvent.MIDROLL_START) {
            // Pre-roll passes 211 and post-roll 213, while a mid-roll passes 212 for on-demand
            // video and 221 otherwise.
            fireAdStart(isVideoOnDemand ? 212 : 221);
        } else if (playbackEvent == PlaybackEvent.POSTROLL_START) {
            fireAdStart(213);
        } else if (playbackEvent == PlaybackEvent.AD_STOP || playbackEvent == PlaybackEvent.CONTENT_STOP) {
            // Ad and content stops share the same end notification.
            fireContentEnd();
        } else if (playbackEvent == PlaybackEvent.CONTENT_START) {
            fireContentStart();
        }
    }

    /**
     * Updates meta data relevant to ComScore, clears old meta data and starts the streaming event
     *
     * @param metaDataString to parse
     */
    private void handleProgramMetadata(String metaDataString) {
        metadataMap.clear();
        // A configured mapping replaces the parsed live metadata entirely; user metadata is merged
        // afterwards in both cases.
        if (JalvilixConfig.getInstance().comscoreConfig.mapping != null) {
            putChannelMetadata();
        } else {
            putLiveMetadata(metaDataString);
        }

        putUserMetadata();

        // If an ad is running when new program metadata arrives, a mid-roll start is sent instead
        // of a content start.
        fireStreamingEvent(adInProgress ? PlaybackEvent.MIDROLL_START : PlaybackEvent.CONTENT_START);

        contentPlaying = true;
        playheadPending = false;
    }

    /**
     * Parses the loaded video's JSON and retrieves meta data for the video
     * Also resets the playback state and updates isVideoOnDemand and isLive
     *
     * @param videoOptions to parse
     */
    private void handleVideoLoad(JSONObject videoOptions) {
        metadataMap.clear();

        contentPlaying = false;
        adInProgress = false;

        // A missing video_type gives an empty string. The type decides the flags: "2" is neither
        // on-demand nor live, "1" is both, and any other value, empty included, is on-demand but
        // not live.
        String videoType = videoOptions.optString("video_type");

        isVideoOnDemand = !videoType.equalsIgnoreCase("2");
        isLive = videoType.equalsIgnoreCase("1");

        // Only on-demand metadata is filled here; other streams get theirs later from program
        // metadata.
        if (isVideoOnDemand) {
            if (JalvilixConfig.getInstance().comscoreConfig.mapping != null) {
                putChannelMetadata();
            } else {
                putVodMetadata(videoOptions);
            }

            putUserMetadata();
        }
    }

    private void putLiveMetadata(String metaDataString) {
        // Stays "*null" when the string has no "event" object, no upload_id, or fails to parse;
        // the config-based keys below are still put.
        String uploadId = "*null";
        try {
            JSONObject event = new JSONObject(metaDataString).optJSONObject("event");
            if (null != event) {
                uploadId = event.optString("upload_id", "*null");
            }
        } catch (JSONException | NullPointerException e) {
            Logger.logError(TAG, "Can't get metadata for Live");
            e.printStackTrace();
        }

        metadataMap.put("ns_st_ci", uploadId);
        metadataMap.put("ns_st_pu", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.brandname.toString()));
        metadataMap.put("ns_st_st", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.brandname.toString()));

        metadataMap.put("c3", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.c3.toString()));
        metadataMap.put("c4", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.c4.toString()));
    }

    private void putVodMetadata(JSONObject videoOptions) {
        // Missing program_name or upload_id leave empty strings rather than "*null".
        String uploadId = "";
        String program_name = "";

        try {
            program_name = videoOptions.has("program_name") ? videoOptions.getString("program_name") : "";
            uploadId = videoOptions.has("upload_id") ? videoOptions.getString("upload_id") : "";
        } catch (JSONException e) {
            Logger.logError(TAG, "Can't get metadata for VOD");
            e.printStackTrace();
        }

        metadataMap.put("ns_st_ci", uploadId);
        // Duration in seconds becomes milliseconds as a string: 30 gives "30000", and a missing
        // duration gives "-1000".
        metadataMap.put("ns_st_cl", "" + videoOptions.optInt("duration", -1) * 1000);

        metadataMap.put("c3", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.c3.toString()));

        metadataMap.put("c4", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.c4.toString()));

        metadataMap.put("c6", program_name);
        metadataMap.put("c8", videoOptions.optString("def_title", "*null"));

        metadataMap.put("ns_st_st", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.brandname.toString()));
        metadataMap.put("ns_st_pu", JalvilixConfig.getInstance().comscoreConfig
                .getStringByKey(JalvilixConfig.ComscoreParam.brandname.toString()));

        metadataMap.put("ns_st_pr", program_name);
        metadataMap.put("ns_st_ep", videoOptions.optString("def_title", "*null"));

    }

    /**
     * Parses playback type and retrieve corresponding PlaybackEvent
     *
     * @param playbackType to parse
     * @return PlaybackEvent
     */
    private PlaybackEvent parseAdType(String playbackType) {
        // A null or unrecognised type is treated as a mid-roll.
        if (playbackType == null) {
            return PlaybackEvent.MIDROLL_START;
        } else if (playbackType.equalsIgnoreCase("midroll")) {
            return PlaybackEvent.MIDROLL_START;
        } else if (playbackType.equalsIgnoreCase("postroll")) {
            return PlaybackEvent.POSTROLL_START;
        } else if (playbackType.equalsIgnoreCase("preroll")) {
            return PlaybackEvent.PREROLL_START;
        }
        return PlaybackEvent.MIDROLL_START;
    }

    private void putChannelMetadata() {
        // Adds every entry the macro manager builds from the configured mapping, overwriting keys
        // already in the map.
        metadataMap.putAll(metadataBuilder.buildMacroMap(JalvilixConfig.getInstance().comscoreConfig.mapping));
    }

    private void putUserMetadata() {
        if (userMetadata != null) {
            // Each key of the user's comscore object overwrites any existing entry, with its value
            // read as a string.
            for (Iterator<String> iterator = userMetadata.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                metadataMap.put(key, userMetadata.optString(key));
            }
        }
    }

    /**
     * Fires end event for the current content or ad
     */
    private void fireContentEnd() {
        Logger.logDebug(TAG, "Firing video stop event");
        streamingAnalytics.notifyEnd();
    }

    /**
     * Builds the content metadata and fires content start event
     */
    private void fireContentStart() {
        ContentMetadata.Builder contentMetadataBuilder = new ContentMetadata.Builder();
        // Each dictionary value falls back to "*null" when its key is absent; publisher and
        // station title come from the brandname config.
        contentMetadataBuilder = contentMetadataBuilder
                .uniqueId((metadataMap.containsKey("ns_st_ci") ? metadataMap.get("ns_st_ci") : "*null"))
                .publisherName((JalvilixConfig.getInstance().comscoreConfig
                        .getStringByKey(JalvilixConfig.ComscoreParam.brandname.toString())))
                .stationTitle((JalvilixConfig.getInstance().comscoreConfig
                        .getStringByKey(JalvilixConfig.ComscoreParam.brandname.toString())))
                .dictionaryClassificationC3((metadataMap.containsKey("c3") ? metadataMap.get("c3") : "*null"))
                .dictionaryClassificationC4((metadataMap.containsKey("c4") ? metadataMap.get("c4") : "*null"))
                .dictionaryClassificationC6((metadataMap.containsKey("c6") ? metadataMap.get("c6") : "*null"))
                .stationTitle((metadataMap.containsKey("ns_st_st") ? metadataMap.get("ns_st_st") : "*null"));

        // Program, episode and completeness are set only for on-demand video; completeness follows
        // !isLive.
        if (isVideoOnDemand) {
            contentMetadataBuilder = contentMetadataBuilder.
                    programTitle((metadataMap.containsKey("ns_st_pr") ? metadataMap.get("ns_st_pr") : "*null"))
                    .episodeTitle((metadataMap.containsKey("ns_st_ep") ? metadataMap.get("ns_st_ep") : "*null"))
                    .classifyAsCompleteEpisode(!isLive);
            // The length string is parsed as a double and truncated, so "30000" gives 30000; an
            // unparsable value, such as an unreplaced macro, is logged and the length is left
            // unset.
            if (metadataMap.containsKey("ns_st_cl")) {
                try {
                    Double length = Double.parseDouble(metadataMap.get("ns_st_cl"));
                    contentMetadataBuilder = contentMetadataBuilder.length(length.longValue());
                } catch (NumberFormatException e) {
                    Logger.logError(TAG, String.format("Error parsing `ns_st_cl` metadata. Value: \"%s\". Error: %s", metadataMap.get("ns_st_cl"), e.getLocalizedMessage()));
                }

            }
        }

        // On-demand live ("1") passes 111, other on-demand passes 112, and non-on-demand ("2")
        // passes 113.
        contentMetadataBuilder.mediaType(isVideoOnDemand && isLive ? 111 :
                isVideoOnDemand ? 112 :
                        113);

        // Assign the custom labels.
        Set<String> keySet = Sets.intersection(metadataMap.keySet(), customLabelKeys);
        // The intersection holds only keys present in the map, so labels are set just when at
        // least one of the eight known keys exists.
        HashMap<String, String> customLabelMap = new HashMap<>();
        for (String key : keySet) {
            customLabelMap.put(key, metadataMap.get(key));
        }

        if (customLabelMap.size() > 0) {
            contentMetadataBuilder.customLabels(customLabelMap);
        }

        contentMetadata = contentMetadataBuilder.build();
        streamingAnalytics.setMetadata(contentMetadata);
        streamingAnalytics.notifyPlay();

        contentPlaying = true;
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent playerEvent, String string, Bundle bundle) {
        // A load without a videoJson string is ignored; unparsable JSON is only printed, leaving
        // the previous state.
        if (playerEvent == PlayerEvent.VIDEO_LOAD_SUCCESS) {
            try {
                if (bundle.getString("videoJson") == null) {
                    return false;
                }
                handleVideoLoad(new JSONObject(bundle.getString("videoJson")));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (playerEvent == PlayerEvent.NEW_PROGRAM_METADATA) {
            handleProgramMetadata(bundle.getString("metaDataString"));
        }
        return false;
    }

    @Override
    public boolean onAdEvent(AdEvent2 adEvent, Bundle bundle) {
        // For on-demand video the ad is ignored and the method returns at once, skipping the base
        // class handler.
        if (adEvent == AdEvent2.EVENT_NEW_BROADCAST_AD) {
            if (isVideoOnDemand) {
                return false;
            }
            // A mid-roll only when content is already playing: stop the content and start the ad.
            // Otherwise the ad comes before the broadcast content starts.
            if (contentPlaying) {
                fireStreamingEvent(PlaybackEvent.CONTENT_STOP);
                fireStreamingEvent(PlaybackEvent.MIDROLL_START);
            }
            // Marks the ad even without content playing, so the next content-started event first
            // ends the ad and then starts live content.
            adInProgress = true;
        } else if (adEvent == AdEvent2.EVENT_USER_DATA) {
            String userData = bundle.getString("userData");
            if (userData != null) {
                try {
                    // A payload without a "comscore" object sets userMetadata to null, dropping
                    // any earlier user metadata.
                    userMetadata = new JSONObject(userData).optJSONObject("comscore");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (adEvent == AdEvent2.EVENT_STREAM_CHANGED) {
            // Only records the time; the restart itself waits for a later playhead event.
            streamChangedTime = System.currentTimeMillis();
        }
        return super.onAdEvent(adEvent, bundle);
    }

    @Override
    public boolean onPlaybackEvent(com.jalvilix.androidsdk.integration.PlaybackEvent playbackEvent, Bundle bundle) {
        if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.VIDEO_STARTED) {
            // Content already reported as playing needs no further handling.
            if (contentPlaying) {
                return super.onPlaybackEvent(playbackEvent, bundle);
            }
            if (!isVideoOnDemand) {
                // Flags a live stream so the next qualifying playhead event restarts content with
                // channel metadata.
                playheadPending = true;
            }
        }

        if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.STREAMINFO_CONTENT_STARTED) {
            // A running ad is ended first; live content is started right here, while on-demand
            // content is started below.
            if (adInProgress) {
                adInProgress = false;
                fireStreamingEvent(PlaybackEvent.AD_STOP);
                if (!isVideoOnDemand) {
                    fireStreamingEvent(PlaybackEvent.CONTENT_START);
                }
            }

            if (isVideoOnDemand) {
                // For on-demand video with a mapping, ns_st_cl is refreshed from the mapping's
                // macros before content starts.
                if (JalvilixConfig.getInstance().comscoreConfig.mapping != null) {
                    // Configured metadata overrides the content length
                    metadataMap.put("ns_st_cl", metadataBuilder.replaceMacros(JalvilixConfig.getInstance().comscoreConfig.mapping.optString("ns_st_cl", "")));
                }
                // Sent for on-demand video whether or not an ad just ended.
                fireStreamingEvent(PlaybackEvent.CONTENT_START);
            }


        } else if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.VIDEO_ENDED) {
            contentPlaying = false;
            // An end during an ad ends the ad; otherwise it ends the content.
            if (adInProgress) {
                fireStreamingEvent(PlaybackEvent.AD_STOP);
            } else {
                fireStreamingEvent(PlaybackEvent.CONTENT_STOP);
            }

        } else if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.VIDEO_PLAYBACK_ERROR) {
            // A running ad is ended only when content was also playing; with nothing playing no
            // end is sent.
            if (adInProgress && contentPlaying) {
                fireStreamingEvent(PlaybackEvent.AD_STOP);
            } else if (contentPlaying) {
                fireStreamingEvent(PlaybackEvent.CONTENT_STOP);
            }
            contentPlaying = false;

        } else if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.VIDEO_PAUSED) {
            // Pause and resume send content end and start only outside ads, but the contentPlaying
            // flag follows them either way.
            if (!adInProgress) {
                fireStreamingEvent(PlaybackEvent.CONTENT_STOP);
            }
            contentPlaying = false;

        } else if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.VIDEO_RESUMED) {
            if (!adInProgress) {
                fireStreamingEvent(PlaybackEvent.CONTENT_START);
            }
            contentPlaying = true;

        } else if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.STREAMINFO_AD_STARTED) {
            if (isVideoOnDemand && JalvilixConfig.getInstance().comscoreConfig.mapping != null) {
                // Configured metadata overrides the content length
                metadataMap.put("ns_st_cl", metadataBuilder.replaceMacros(JalvilixConfig.getInstance().comscoreConfig.mapping.optString("ns_st_cl", "")));
            }
            // A running ad is ended before the next one starts so each ad gets its own end.
            if (adInProgress) {
                fireStreamingEvent(PlaybackEvent.AD_STOP);
            }
            String adType = bundle.getString("type");
            // Without a type no ad start is sent, but adInProgress is still set below.
            if (adType != null) {
                fireStreamingEvent(parseAdType(adType));
            }

            adInProgress = true;

        } else if (playbackEvent == com.jalvilix.androidsdk.integration.PlaybackEvent.VIDEO_PLAYHEAD) {
            // Continuous live stream: once enough time has passed since the stream changed,
            // restart the content with the new channel's metadata.
            if (streamChangedTime != 0 && (System.currentTimeMillis() - streamChangedTime) > JalvilixConfig.getInstance().adSettings.streamChangeDelay) {
                if (playheadPending) {
                    if (contentPlaying) {
                        // Stop the current content before starting the next one
                        fireStreamingEvent(PlaybackEvent.CONTENT_STOP);
                    }
                    // Change stream metadata
                    metadataMap.clear();
                    // The map is rebuilt from the channel id macro plus user metadata, dropping
                    // all earlier program metadata.
                    metadataMap.put("ns_st_ci", metadataBuilder.replaceMacros("{{CHANNEL_ID}}"));
                    putUserMetadata();

                    // re-initiate streaming tag event
                    fireStreamingEvent(PlaybackEvent.CONTENT_START);
                }

                // Resetting the time to 0 makes this run once per stream change, and the flag arms
                // the next change's restart.
                playheadPending = true;
                streamChangedTime = 0;
            }
        }
        return super.onPlaybackEvent(playbackEvent, bundle);
    }
}
