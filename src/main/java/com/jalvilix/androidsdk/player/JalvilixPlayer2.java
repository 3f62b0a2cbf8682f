package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.playback.DownloadApiImpl;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.Playable.StreamType;
import com.jalvilix.androidsdk.player.playlist.PlaylistMetadataExtractor;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.JsonUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.TimeTracker;
import com.jalvilix.androidsdk.util.VastAd;
import com.google.android.exoplayer2.analytics.q1;
import com.google.android.exoplayer2.audio.p;
import com.google.android.exoplayer2.b2;
import com.google.android.exoplayer2.d2;
import com.google.android.exoplayer2.d3;
import com.google.android.exoplayer2.f3;
import com.google.android.exoplayer2.g3;
import com.google.android.exoplayer2.h2;
import com.google.android.exoplayer2.j2;
import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.c;
import com.google.android.exoplayer2.source.h1;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.i1;
import com.google.android.exoplayer2.source.o0;
import com.google.android.exoplayer2.source.q0;
import com.google.android.exoplayer2.source.w0;
import com.google.android.exoplayer2.trackselection.r;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.util.t0;
import com.google.android.exoplayer2.w3;
import com.google.android.exoplayer2.x3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Go by the bodies of the overridden methods, not their names. hasMedia mutes, isFailed unmutes,
 * hasFinished pauses, and isReady resumes, or starts playback when in Ready. isBuffering starts
 * playback from Ready, isEnded stops, and setVolume stores its value in playbackSpeed. Most of
 * them post the player call to the main looper but change state and publish events at once, so the
 * recorded state can run one main-looper turn ahead of the player.
 */
public class JalvilixPlayer2 extends AbstractMediaPlayer {

    private static final String TAG = "y";

    // region Player hierarchy Declaration

    private final WeakReference<Context> contextRef;
    /**
     * Its holder's surface is given to the player on ready and on surface creation, and its
     * visibility follows mute and start.
     */
    private final JalvilixSurfaceView surfaceView;
    /**
     * Bound to the looper of the thread that constructs this object; media source events are
     * delivered through it.
     */
    private final Handler mainHandler;
    private final String subtitleLabelPrefix;

    /**
     * Created per load inside a main-looper runnable and set to null by releasePlayer. Most
     * helpers check it for null because calls can arrive before the build or after release.
     */
    private j2 exoPlayer;
    private com.google.android.exoplayer2.upstream.z bandwidthMeter;
    private com.google.android.exoplayer2.trackselection.t trackSelector;
    /**
     * Shared upstream from createMediaSourceFactory. Every media source and the cache factory read
     * through it, and close sets it to null.
     */
    private t.a mediaSourceFactory;
    private PlayerStateListener playerStateListener;
    /**
     * Set only by onPlaybackInfo.
     */
    private t.a cacheSourceFactory;

    // endregion

    /**
     * A thread executor for publishing DASH stream metadata.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Reused as the out-parameter of the timeline lookup on every getPositionMs call.
     */
    private w3.b periodWindow = new w3.b();
    /**
     * Start b of the last DASH period published. It is -1 after reset, so the first period of a
     * new item is published.
     */
    private long lastDashPeriodStart = -1;
    private Playable currentItem;

    /**
     * Replaced with a new AdBreakTracker on each reset. loadHlsManifest and
     * publishJalvilixMetadata write to it, so they rely on reset having run for the current item.
     */
    private AdBreakTracker streamMetadata;

    /**
     * When non-null, duration, position and seeking come from the tracker, and ID3 g and emsg
     * metadata are no longer parsed in PlayerStateListener.w.
     */
    private StreamTracker hlsManager;

    private long bitrate;
    /**
     * Last tracker playhead in ms from AdEventListener.onPosition. It is -1 after reset until the
     * first callback.
     */
    private long playheadPosition;
    /**
     * Position seen by the previous poll; 0 means there has been no poll since reset.
     */
    private long lastPolledPosition;

    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;

    /**
     * Seek target in ms waiting for a state that allows seeking; -1 means none.
     */
    private long pendingSeekMs = -1;
    /**
     * isPreparing and prepareStartTime time the load for the timeout that onPeriodicUpdate checks
     * while Idle.
     */
    private boolean isPreparing = false;
    private long prepareStartTime = -1;

    /**
     * First URL ever loaded. reset does not clear it, so live seeks reload from it.
     */
    private URL playUrl;
    /**
     * Live resume point in ms. loadItem sets it from the seekTo extra, and each poll advances it;
     * -1 after reset.
     */
    private long resumePositionMs;

    /**
     * Stream-info metadata held while Idle. Each load gets a new list, and it is null after
     * release.
     */
    private ArrayList<JSONObject> pendingMetadata;

    /**
     * hasFinished records pausedAt and pausedFromPlaylist for shouldSuspend; isSuspended marks a
     * live item whose player was stopped after a long pause.
     */
    private long pausedAt = -1;
    private boolean pausedFromPlaylist = false;
    private boolean isSuspended = false;
    /**
     * Last answer from isPlayingAdBlocking, returned again when the main-looper query times out.
     */
    public Boolean isPlayingAdFlag = Boolean.FALSE;
    /**
     * Read from the VOD manifest in loadItem or from the manifest URL in onStateReady, and sent
     * with VIDEO_PREPARED. reset does not clear it.
     */
    private String sessionId = "";
    /**
     * Starts as unknown. The DASH CDN lookup in loadItem replaces it and can set it to null.
     */
    private String cdnProvider = "unknown";

    /**
     * Builds the parts that outlive single items: the bandwidth meter, the track selector and the
     * HTTP source factory. The player itself is created per load on the main looper.
     */
    public JalvilixPlayer2(final Context context, final JalvilixSurfaceView jalvilixSurfaceView) {
        contextRef = new WeakReference<>(context);
        surfaceView = jalvilixSurfaceView;
        mainHandler = new Handler();
        subtitleLabelPrefix = "Subtitles";

        // Installs a new process-wide default cookie manager on every construction, replacing any
        // earlier one. URL connections in the process then store and send cookies through it.
        CookieHandler.setDefault(new CookieManager());

        bandwidthMeter = new com.google.android.exoplayer2.upstream.z.b(context).a();
        // Adaptive selection factory built from the config's quality-increase and quality-decrease
        // durations plus the fixed arguments 15000 and 0.75.
        r.b trackSelectionFactory = new r.b(
                JalvilixConfig.getInstance().adSettings.minDurationForQualityIncreaseMs,
                JalvilixConfig.getInstance().adSettings.maxDurationForQualityDecreaseMs,
                15000,
                0.75F);
        trackSelector = new com.google.android.exoplayer2.trackselection.t(context, trackSelectionFactory);
        mediaSourceFactory = createMediaSourceFactory(context, bandwidthMeter);

        // Started here, before any load; onPeriodicUpdate returns early when closed, Idle or
        // without a player.
        startPeriodicEvents();
    }


    // region Stream Manager

    private boolean loadHlsManifest(String masterUrl, String masterManifest) {
        // Parses the master playlist, fetches the variant that getBestVariantUrl picks and builds
        // a StreamTracker from it. With no best variant or a null fetch it returns false and
        // leaves hlsManager as reset left it; loadItem then rejects the item.
        MasterPlaylist playlist = new MasterPlaylist();
        playlist.parseMaster(masterUrl, masterManifest);

        final String bestVariantUrl = playlist.getBestVariantUrl();
        if (bestVariantUrl == null) {
            return false;
        }

        // Same fetch arguments as loadItem's manifest fetch, and it blocks the calling thread.
        final String bestVariantManifest = HttpUtil.fetchTextWithTimeouts(bestVariantUrl, 1, 10*1000, 10*1000);
        if (bestVariantManifest == null) {
            return false;
        }

        final PlaylistParser.Playlist parsed = new PlaylistParser().parseM3u8(bestVariantManifest);
        // The variant's VAST metadata URL goes into the streamMetadata that reset created for this
        // item.
        streamMetadata.loadVast(parsed.getVastMetaUrl(), false);
        hlsManager = new StreamTracker(parsed, new AdEventListener());
        return true;
    }

    /**
     * Builds the tracker from an ad JSON object. A JSONException is printed, leaves hlsManager
     * unchanged and returns false.
     */
    private boolean loadHlsFromJson(final JSONObject stream) {
        final PlaylistParser parser = new PlaylistParser();
        try {
            hlsManager = new StreamTracker(parser.parseAdJson(stream), new AdEventListener());
            return true;
        } catch (JSONException err) {
            err.printStackTrace();
            return false;
        }
    }

    // endregion

    // region Player Thread

    private Long getDurationBlocking() {
        // Runs getDurationMs on the main looper, inline when already on it and posted otherwise. A
        // timeout or failure gives 0, the same value as having no player.
        FutureTask<Long> future = new FutureTask<>(this::getDurationMs);
        Handler handler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) future.run(); else handler.post(future);
        try {
            // Waits at most 200 ms for the main looper to run the task; on the main thread it has
            // run already.
            return future.get(200, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.logError(TAG, "Error getting player duration: " + e.getLocalizedMessage());
            return 0L;
        }
    }


    /**
     * Same pattern as getDurationBlocking, but a failure gives -1 so onPeriodicUpdate can tell a
     * failed read from position 0.
     */
    private Long getPositionBlocking() {
        FutureTask<Long> future = new FutureTask<>(this::getPositionMs);
        Handler handler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) future.run(); else handler.post(future);
        try {
            return future.get(200, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.logError(TAG, "Error getting player position: " + e.getLocalizedMessage());
            return -1L;
        }
    }

    private void setSurfaceVisibility(int visibility) {
        if (surfaceView != null) {
            surfaceView.setVisibility(visibility);
        }
    }

    /**
     * Takes this object's lock, because publishJalvilixMetadata also runs on executor threads.
     */
    private synchronized Playable getCurrentItem() {
        return currentItem;
    }

    /**
     * Runs on the main looper and does nothing once the player is released.
     */
    private void seekExoPlayer(long positionMs) {
        if (exoPlayer != null) {
            exoPlayer.k(positionMs);
        }
    }

    // endregion

    private void publishJalvilixMetadata(JSONObject data) {
        // Central handler for Jalvilix metadata from ID3, emsg, DASH event streams and HLS
        // playlists. Each recognised key is handled on its own, so one object can carry several
        // keys; nothing happens without a current item.
        Logger.logDebug(TAG, "publishJalvilixMetadata: " + data);
        Playable item = getCurrentItem();
        if (item == null) return;
        if (data.has("jalvilixStreamInfo")) {
            // While Idle after a load, an object that carries stream info is queued whole, so its
            // other keys wait too. flushPendingMetadata replays it when playback starts.
            if (state2 == PlayerStatus.Idle && pendingMetadata != null) {
                pendingMetadata.add(data);
                return;
            }

            // A missing "jalvilixStreamInfo" counts as content ("master"). Only "ad", in any letter
            // case, marks the item as an ad.
            String streamInfo = data.optString("jalvilixStreamInfo", "master");
            item.setAd(streamInfo.equalsIgnoreCase("ad"));
            // The tracker gets the segment type string together with the whole object.
            streamMetadata.onSegmentChanged(streamInfo, data);
        }

        if (data.has("jalvilixStreamCue")) {
            try {
                // The cue arrives as a JSON string, and a missing type becomes midroll. A parse
                // error is printed and the keys after it are still handled.
                JSONObject cue = new JSONObject(data.getString("jalvilixStreamCue"));
                cue.put("type", cue.optString("type", "midroll"));
                streamMetadata.handleAdInfo(cue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("jalvilixStreamId")) {
            // The stream id is kept in streamMetadata.pendingAdId, and EVENT_STREAM_CHANGED fires
            // only when the new value differs ignoring case. A missing value defaults to the
            // stored one, so it counts as no change.
            if (!streamMetadata.pendingAdId.equalsIgnoreCase(data.optString("jalvilixStreamId", streamMetadata.pendingAdId))) {
                streamMetadata.pendingAdId = data.optString("jalvilixStreamId", streamMetadata.pendingAdId);
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_STREAM_CHANGED, new Bundle());
            }
        }

        if (data.has("jalvilixTimedMetadata")) {
            String metadata = null;
            try {
                metadata = data.getString("jalvilixTimedMetadata");
                // The string's default-charset bytes are forwarded as raw timed metadata.
                publishTimedMetadata(metadata.getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("jalvilixStreamMetadataJSON")) {
            Bundle bundle = new Bundle();
            // CDN provider and session id are stored in streamMetadata.pendingCreative and
            // pendingVastUrl and compared ignoring case. Only changed values go into the bundle,
            // and the event is sent only when at least one of them changed.
            JSONObject streamJSON = data.optJSONObject("jalvilixStreamMetadataJSON");
            if (streamJSON != null) {
                if (streamJSON.has("jalvilixCDNProvider")) {
                    if (!streamMetadata.pendingCreative.equalsIgnoreCase(streamJSON.optString("jalvilixCDNProvider", streamMetadata.pendingCreative))) {
                        streamMetadata.pendingCreative = streamJSON.optString("jalvilixCDNProvider", streamMetadata.pendingCreative);
                        bundle.putString("jalvilixCDNProvider", streamMetadata.pendingCreative);
                    }
                }

                if (streamJSON.has("jalvilixSessionID")) {
                    if (!streamMetadata.pendingVastUrl.equalsIgnoreCase(streamJSON.optString("jalvilixSessionID", streamMetadata.pendingVastUrl))) {
                        streamMetadata.pendingVastUrl = streamJSON.optString("jalvilixSessionID", streamMetadata.pendingVastUrl);
                        bundle.putString("jalvilixSessionID", streamMetadata.pendingVastUrl);
                    }
                }
            }

            if (bundle.size() > 0) {
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_JALVILIX_STREAM_METADATA_CHANGED, bundle);
            }
        }
    }

    /**
     * The return value only completes the FutureTask in setPlaybackRate.
     */
    private Boolean applySpeed(float value) {
        if (exoPlayer != null) {
            exoPlayer.I(value);
        }
        return true;
    }

    /**
     * Adapter that lets publishJalvilixMetadata run as a FutureTask on the executor.
     */
    private Boolean publishMetadataAsync(JSONObject data) {
        publishJalvilixMetadata(data);
        return true;
    }

    /**
     * Second half of a load; it needs currentItem set by loadItem with its final URL. It moves to
     * Idle, starts a fresh metadata queue and posts the player build to the main looper, returning
     * true before the player exists. Failures inside the runnable surface only through player
     * callbacks or the load timeout.
     */
    private boolean loadItemBlocking() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return false;
        }

        final String url = currentItem.getCurrentUrl().toString();
        final StreamType streamType = currentItem.getStreamType();
        if (streamType == null) {
            Logger.logError(TAG, "Unsupported video format at " + url);
            return false;
        }

        // start preparing
        setState(PlayerStatus.Idle, "prepare()");

        pendingMetadata = new ArrayList<>();

        // The runnable holds this object's lock, so synchronized API calls wait while the player
        // is built. It checks isClosed again because close can run between the post and the run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (JalvilixPlayer2.this) {
                    if (isClosed()) {
                        Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
                        return;
                    }

                    d2.a loadControlBuilder = new d2.a();
                    loadControlBuilder.b(50 * 1000, 50 * 1000, 1000, 2500);

                    d2 loadControl = loadControlBuilder.a();

                    j2.b builder = new j2.b(contextRef.get());
                    builder.m(trackSelector);
                    builder.j(loadControl);
                    exoPlayer = builder.a();
                    exoPlayer.e(p.h, true);
                    playerStateListener = new PlayerStateListener();
                    exoPlayer.M(playerStateListener);
                    exoPlayer.b(new PlayerEventListener());

                    surfaceView.setSurfaceChangeListener(new SurfaceCallback());
                    final Uri uri = Uri.parse(url);
                    Logger.logDebug(TAG, "lastRequestedPlayURL: " + url);

                    surfaceView.requestFocus();
                    exoPlayer.G();
                    final o0.a mediaSourceFactory;

                    // M3U8 gets an HLS factory with f(false), DASH gets a DASH factory, and MP4
                    // gets w0.b with an extractor.j instance. The default leaves the factory null,
                    // so no source is prepared, but the rest of the runnable still runs.
                    switch (streamType) {
                        case M3U8:
                            final HlsMediaSource.Factory hlsMediaSource = new HlsMediaSource.Factory(JalvilixPlayer2.this.mediaSourceFactory);
                            mediaSourceFactory = hlsMediaSource;
                            hlsMediaSource.f(false);
                            break;
                        case DASH:
                            mediaSourceFactory = new DashMediaSource.Factory(JalvilixPlayer2.this.mediaSourceFactory);
                            break;
                        case MP4:
                            mediaSourceFactory = new w0.b(JalvilixPlayer2.this.mediaSourceFactory, new com.google.android.exoplayer2.extractor.j());
                            break;
                        default:
                            // should never happen
                            mediaSourceFactory = null;
                            break;
                    }

                    u2.b adsConfiguration = buildAdConfig();
                    u2.f drmConfig = buildDrmConfiguration();

                    if (mediaSourceFactory != null) {
                        final u2.c mediaItem = new u2.c();
                        mediaItem.l(uri);
                        mediaItem.b(adsConfiguration);
                        mediaItem.d(drmConfig);
                        final u2 mU = mediaItem.a();

                        o0 mediaSource = mediaSourceFactory.a(mU);

                        // With an ads configuration and both weak-reference listeners present, the
                        // source is rebuilt by a d0 factory. That factory is given adsListener's
                        // referent, which is first bound to this player with b, and uiListener's
                        // referent.
                        if (adsListener != null && uiListener != null && adsConfiguration != null) {

                            adsListener.get().b(exoPlayer);

                            com.google.android.exoplayer2.source.ads.j.b aListener = adsConfig -> adsListener.get();

                            com.google.android.exoplayer2.source.d0 adSource = new com.google.android.exoplayer2.source.d0(JalvilixPlayer2.this.mediaSourceFactory);
                            adSource.m(aListener);
                            adSource.l(uiListener.get());
                            mediaSource = adSource.a(mU);
                        }

                        // Source events are delivered on mainHandler. MP4 gets Mp4SourceListener,
                        // while HLS and DASH share DashSourceListener.
                        mediaSource.e(
                                JalvilixPlayer2.this.mainHandler,
                                streamType == StreamType.MP4 ? new Mp4SourceListener() : new DashSourceListener());

                        // Paired with TimeTracker.stop in PlayerStateListener.W when the player
                        // first reports state 3 while Idle.
                        TimeTracker.start("mediaPlayer.prepare");
                        exoPlayer.a(mediaSource);
                        exoPlayer.j();
                    }

                    // m(true) is called even when no source was built.
                    exoPlayer.m(true);

                    // show surface so we can start play back
                    surfaceView.setVisibility(View.VISIBLE);
                    // These two start the load timeout that onPeriodicUpdate checks while Idle.
                    prepareStartTime = System.currentTimeMillis();
                    isPreparing = true;
                }
            }
        });
        return true;
    }

    /**
     * Builds a DRM configuration only when the current item's headers pair has a non-null second
     * value, which is passed to the builder's l. The config's drmParams map is passed to k. Any
     * exception gives null, and the media item is then built with a null DRM configuration.
     */
    private u2.f buildDrmConfiguration() {
        try {
            if (currentItem != null && currentItem.getHeaders() != null && currentItem.getHeaders().second != null) {
                Map<String, String> drmParams = JalvilixConfig.getInstance().adSettings.drmParams;
                // On the one device and model checked here, a securityLevel entry of L3 is written
                // into the drmParams map taken from the config, so it stays in that map for later
                // items.
                if (Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
                    drmParams.put("securityLevel", "L3");
                }

                u2.f.a iface = new u2.f.a(b2.d);
                iface.l((String) currentItem.getHeaders().second);
                iface.m(true);
                iface.k(drmParams);
                return iface.i();
            } else return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns an ads configuration only when the dfp plugin is enabled and adSettings.adsEnabled
     * is true. The tag comes from the dfp client-side adTagUrl value, and any exception gives
     * null, which makes loadItemBlocking skip the ad wrapping.
     */
    private u2.b buildAdConfig() {
        // Setting up the AdsConfig if needed.
        u2.b adsConfiguration = null;
        try {
            if (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.dfp) && JalvilixConfig.getInstance().adSettings.adsEnabled) {
                Uri adTagUri = Uri.parse(JalvilixConfig.getInstance().dfpConfig.getClientSideValue(JalvilixConfig.CustomParam.adTagUrl));
                adsConfiguration = new u2.b.a(adTagUri).c();
            }
        } catch (Exception err) {
            adsConfiguration = null;
        }
        return adsConfiguration;
    }


    /**
     * Reached from PlayerStateListener.W on state 4. It is ignored in Idle, so after isEnded or
     * handlePlayerError has already moved to Idle no further VIDEO_ENDED goes out. Otherwise it
     * clears isPreparing, returns to Idle and publishes VIDEO_ENDED without the isStopped flag
     * that isEnded adds.
     */
    private void onStateEnded() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return;
        }

        if (state2 == PlayerStatus.Idle) {
            Logger.logError(TAG, "onStateEnded() is ignored since we are in Idle state.");
            return;
        }
        isPreparing = false;

        // updates state
        setState(PlayerStatus.Idle, "onStateEnded()");


        // Send player end event to SDK
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_ENDED, null);
        // Update play pause button icon to play state
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
    }

    /**
     * Completes a prepare. From Idle with a usable surface it sets Ready, replays a pending seek,
     * attaches the surface and publishes VIDEO_PREPARED with CDN and session details. Playback
     * does not start here; isBuffering starts it from Ready.
     */
    private void onStateReady() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return;
        }

        // Jalvilix player prepared when jalvilixPlayer is in prepare state.
        if (state2 != PlayerStatus.Idle) {
            Logger.logWarning(TAG, "MediaPlayerAbstraction::onStateReady() but state is not MediaPlayerState.Idle! It was " + state2);
            return;
        }

        // validate surface state
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // A null holder or surface leaves the state Idle and isPreparing still set, so the load
        // timeout later reports ExcessiveBuffering. An invalid surface only logs a warning.
        if (surfaceHolder == null || surfaceHolder.getSurface() == null) {
            setState(PlayerStatus.Idle, "onStateReady()");
            Logger.logError(TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
            return;
        }

        if (!surfaceHolder.getSurface().isValid()) {
            Logger.logWarning(TAG, "MediaPlayerAbstraction::onPrepared() SurfaceHolder is invalid");
        }

        isPreparing = false;

        setState(PlayerStatus.Ready, "onStateReady()");

        // Ready is set first because seekTo acts only in Ready, Playing or Paused and would
        // otherwise just queue the seek again. A pending seek of exactly 0 fails the > 0 test,
        // stays queued, and isBuffering applies it.
        if (pendingSeekMs > 0) {
            seekTo(pendingSeekMs);
            pendingSeekMs = -1;
        }

        // setup surface before video starts
        exoPlayer.p(surfaceHolder.getSurface());
        if (muted) setSurfaceVisibilityAsync(View.INVISIBLE);


        // Send player prepared event to SDK
        Bundle stats = null;

        // stats stays null unless a CDN value from stream metadata, a session id or cdnProvider is
        // present. cdnProvider starts as unknown, so the bundle is built unless the DASH lookup
        // set it to null and nothing else is present.
        String adOrReg = streamMetadata.pendingCreative;
        if (adOrReg != null && adOrReg.length() > 0) {
            stats = new Bundle();
            stats.putString("cdn", streamMetadata.pendingCreative);
        }

        try {
            // When the manifest is a source.hls.l instance, its a.a string is parsed and anvsid is
            // tried before i (loadItem tries i first). Any other manifest makes the cast throw,
            // the exception is printed, and the session id from loadItem is kept.
            Uri url = Uri.parse(((com.google.android.exoplayer2.source.hls.l) exoPlayer.N()).a.a);
            sessionId = url.getQueryParameter("anvsid");
            if (sessionId == null || sessionId.isEmpty()) {
                sessionId = url.getQueryParameter("i");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sessionId != null && !sessionId.isEmpty()) {
            if (stats == null) stats = new Bundle();
            stats.putString("sessionId", sessionId);
        }

        if (cdnProvider != null) {
            if (stats == null) stats = new Bundle();
            stats.putString("jalvilixCDNProvider", cdnProvider);
        }

        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PREPARED, stats);
    }

    /**
     * Suspends a live item, marked by pausedFromPlaylist, that has been Paused for more than 60
     * seconds. Example: paused at 1000000 ms, a check at 1061000 ms calls suspendPlayback and
     * returns true, while one at 1059000 ms returns false. Called from onPeriodicUpdate and
     * isReady.
     */
    private boolean shouldSuspend() {
        if(state2 == PlayerStatus.Paused && pausedFromPlaylist && !isSuspended) {
            if(System.currentTimeMillis() - pausedAt > 60 * 1000 ) {
                suspendPlayback();
                return true;
            }
        }

        return false;
    }

    /**
     * isSuspended is set at once, so later calls do nothing, and the player is stopped on the main
     * looper. Item and state stay as they are; resumePlayback restarts the session instead of
     * resuming the stopped player.
     */
    private void suspendPlayback() {
        if (!isSuspended && pausedFromPlaylist) {
            Logger.logDebug(TAG,"Media Player playback suspended");
            isSuspended = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (JalvilixPlayer2.this) {
                        if (isClosed()) {
                            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
                            return;
                        }

                        if (exoPlayer != null) {
                            exoPlayer.stop();
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts only on a suspended live item that still has a player. The runnable asks the SDK to
     * restart the video session rather than calling the player, and seeds lastPolledPosition from
     * the player so the next poll compares against the stopped position. Returns true once posted,
     * before the runnable runs.
     */
    private boolean resumePlayback() {
        if (isSuspended && pausedFromPlaylist && exoPlayer != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (JalvilixPlayer2.this) {
                        if (isClosed()) {
                            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
                            return;
                        }

                        if (resumePositionMs > 0) {
                            currentItem.getExtras().putLong("seekTo", resumePositionMs / 1000);
                        }

                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_RESTART_VIDEO_SESSION, new Bundle());
                        // prepared is the buffering flag from onPeriodicUpdate. Setting it means
                        // the first poll that sees the position move publishes
                        // VIDEO_BUFFERING_COMPLETED.
                        prepared = true;
                        lastPolledPosition = exoPlayer.o();
                        isSuspended = false;
                        pausedAt = -1;
                    }
                }
            });
            Logger.logDebug(TAG,"Media Player playback resumed");
            return true;
        }

        return false;
    }

    /**
     * Live means not VOD. hasFinished uses this to decide whether a pause can later be suspended.
     */
    private boolean isFromPlaylist() {
        return currentItem != null && !currentItem.isVod();
    }

    /**
     * Publishes the event-stream messages of a DASH period once per period. It returns early
     * unless the manifest is a manifest.c instance and y() is not -1, and a period whose start b
     * equals lastDashPeriodStart is skipped. Example: two calls in a period starting at 30000
     * publish once, and the next period at 60000 publishes again.
     */
    private void publishDashMetadata() {
        try {

            final Object obj = exoPlayer.N();

            if (!(obj instanceof c)) return;

            final int index = exoPlayer.y();
            if (index == -1) return;

            final c manifest = (c) obj;
            final com.google.android.exoplayer2.source.dash.manifest.g period = manifest.d(index);
            if (lastDashPeriodStart == period.b) return;

            // The period start is recorded before the JSON is built, so a period whose build
            // returns null is not retried.
            lastDashPeriodStart = period.b;
            final JSONObject emsgJson = buildEmsgJson(period);

            if (emsgJson == null) return;
            final JSONObject metadata = JsonUtil.normalize(emsgJson);

            // Runs on the two-thread executor, off the main looper, so its order against other
            // metadata is not fixed. After close the executor rejects the task, and the catch
            // below logs the exception.
            FutureTask<Boolean> future = new FutureTask<>(() -> publishMetadataAsync(metadata));
            executor.execute(future);
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }

    /**
     * Replays stream info queued while Idle, oldest first. isBuffering calls it after
     * VIDEO_STARTED, so these events follow the start event.
     */
    private void flushPendingMetadata() {
        if (pendingMetadata == null) return;
        Logger.logDebug(TAG, "flushPendingJalvilixMetadata: " + pendingMetadata.size());
        while (!pendingMetadata.isEmpty()) {
            publishJalvilixMetadata(pendingMetadata.remove(0));
        }
    }

    /**
     * Posted so the view change runs on the main looper, as Android view updates must.
     */
    private void setSurfaceVisibilityAsync(int visibility) {
        new Handler(Looper.getMainLooper()).post(() -> setSurfaceVisibility(visibility));
    }

    /**
     * Posted by handlePlayerError to stop the player on the main looper.
     */
    private void haltPlayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    /**
     * Reapplies the level kept in playbackSpeed, which setVolume writes; mutePlayer sets 0 without
     * touching it. Example: setVolume(0.6), then mute, then unmute gives 0.6, then 0, then 0.6.
     */
    private void unmutePlayer() {
        if (exoPlayer != null) {
            exoPlayer.l(playbackSpeed);
        }
    }

    /**
     * Posted by isEnded.
     */
    private void stopPlayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    /**
     * Posted by isBuffering to start from Ready.
     */
    private void startPlayback() {
        if (exoPlayer != null) {
            exoPlayer.m(true);
        }
    }

    /**
     * Posted by isReady to resume from Paused; it makes the same call as startPlayback.
     */
    private void resumePlayerOnMain() {
        if (exoPlayer != null) {
            exoPlayer.m(true);
        }
    }

    /**
     * Runs on the main looper after hasFinished. The Paused state, VIDEO_PAUSED and the icon
     * update happen only here, so hasFinished returns before the state changes.
     */
    private void pausePlayer() {
        if (exoPlayer != null) {
            exoPlayer.m(false);
            setState(PlayerStatus.Paused, "pause()");
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PAUSED, null);
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
        }
    }

    private void mutePlayer() {
        if (exoPlayer != null) {
            exoPlayer.l(0.0F);
        }
    }

    /**
     * getPositionBlocking runs this on the main looper, and it returns 0 with no player.
     */
    private Long getPositionMs() {
        if (exoPlayer != null) {
            long position = exoPlayer.o();
            w3 timeline = exoPlayer.c0();
            // subtract the period offset inside the window when it applies
            return exoPlayer.m0() && !timeline.u() ? position - timeline.j(exoPlayer.y(), periodWindow).q() : position;
        }
        return 0L;
    }

    private Long getDurationMs() {
        return exoPlayer != null ? exoPlayer.x() : 0L;
    }

    /**
     * The player's q() result, or false with no player.
     */
    private Boolean isPlayingAdOnMain() {
        if (exoPlayer != null) {
            return exoPlayer.q();
        }
        return Boolean.FALSE;
    }

    /**
     * Posted by reset. It detaches the surface and state listeners before releasing, then sets the
     * player, listener and queue to null. Posts on the main looper run in order, so a load
     * runnable posted after reset runs after this release.
     */
    private void releasePlayer() {
        surfaceView.setSurfaceChangeListener(null);
        if (exoPlayer != null) {
            exoPlayer.G();
            exoPlayer.B(playerStateListener);
            exoPlayer.release();
        }
        exoPlayer = null;
        playerStateListener = null;
        pendingMetadata = null;
    }

    /**
     * Posted by close. Besides hiding the view it sets trackSelector to null, so getTrackSelector
     * returns null afterwards.
     */
    private void hideSurface() {
        surfaceView.setVisibility(View.INVISIBLE);
        trackSelector = null;
    }

    /**
     * Posts isPlayingAdOnMain to the main looper and waits up to 200 ms. A result updates
     * isPlayingAdFlag; on timeout or failure the previous answer is returned.
     */
    private synchronized boolean isPlayingAdBlocking() {
        FutureTask<Boolean> future = new FutureTask<>(this::isPlayingAdOnMain);
        new Handler(Looper.getMainLooper()).post(future);
        try {
            return isPlayingAdFlag = future.get(200, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.logError(TAG, "Error in isPlayingAd: " + e.getLocalizedMessage());
            return isPlayingAdFlag;
        }
    }

    /**
     * Reports one playback error. It stops the player on the main looper, saves a live resume
     * point under seekTo, moves to Idle and publishes VIDEO_PLAYBACK_ERROR with canRetry set to
     * true.
     */
    private void handlePlayerError(Exception error, PlayerErrorType errorType) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return;
        }

        // Only the first error is reported until the error latch (started) is cleared by reset(). Later ones are
        // logged and dropped.
        if (started) {
            Logger.logError(TAG, "Ignoring error as we are already in error state!");
            return;
        }

        Thread.dumpStack();
        error.printStackTrace();
        started = true;

        new Handler(Looper.getMainLooper()).post(this::haltPlayer);

        if (resumePositionMs > 0 && currentItem != null) {
            currentItem.getExtras().putLong("seekTo", resumePositionMs / 1000);
        }

        setState(PlayerStatus.Idle, "handlePlayerError()");

        Bundle bundle = new Bundle();
        // err_what is the enum ordinal, so NetworkError is sent as 8 and reordering
        // PlayerErrorType changes the codes; err_extra is fixed at -1.
        bundle.putInt("err_what", errorType.ordinal());
        bundle.putInt("err_extra", -1);
        bundle.putString("errorType", "PlayerError:" + errorType);
        bundle.putString("message", error.getMessage());
        bundle.putBoolean("canRetry", true);
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYBACK_ERROR, bundle);
    }

    /**
     * Sends the raw bytes with the player's current o() value as the timestamp. With no player
     * nothing is sent, so metadata arriving after release is dropped.
     */
    private void publishTimedMetadata(byte[] data) {
        if (exoPlayer != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("metadata", data);
            bundle.putLong("timestamp", exoPlayer.o());
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_METADATA, bundle);
        }
    }


    /**
     * Stores the value in playbackSpeed before the player check, so a call made before loading
     * still sets the level that unmutePlayer applies later. It calls the player directly on the
     * caller's thread and publishes VIDEO_VOLUME_CHANGED only when that call succeeds.
     */
    @Override
    public synchronized boolean setVolume(float value) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        playbackSpeed = value;
        if (exoPlayer == null) return false;

        try {
            exoPlayer.l(playbackSpeed);
            Bundle bundle = new Bundle();
            bundle.putFloat("volume", playbackSpeed);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_VOLUME_CHANGED, bundle);
        } catch (IllegalStateException err) {
            Logger.logError(TAG, "setVolume has failed: " + err);
            return false;
        } catch (Exception err) {
            Logger.logError(TAG, "setVolume has failed: " + err);
            return false;
        }
        return true;
    }

    /**
     * With a stream tracker the duration is the tracker's total in seconds times 1000, truncated:
     * 1800.5 gives 1800500, and the player is not queried. Otherwise the player's duration is read
     * through the main looper, and the result is 0 outside Ready, Playing and Paused, with no
     * player or with no item.
     */
    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return 0;
        }

        if (exoPlayer == null || currentItem == null)
            return 0;

        if (hlsManager != null) {
            return (long) (hlsManager.getTotalDuration() * 1000);
        }

        EnumSet<PlayerStatus> validStates = EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused);
        return validStates.contains(state2) ? getDurationBlocking() : 0;
    }

    /**
     * With a stream tracker this returns playheadPosition; otherwise it reads through
     * getPositionBlocking, which can give -1 on timeout. Idle gives 0.
     */
    @Override
    public synchronized long getPosition() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return 0;
        }

        if (state2 == PlayerStatus.Idle) {
            return 0;
        }

        return hlsManager != null ? playheadPosition : getPositionBlocking();
    }


    /**
     * The video size comes from PlayerEventListener.J and is -1 after reset until the next size
     * event. The view size is not reset and keeps its last fitted value.
     */
    @Override
    public JSONObject getMetadata() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("width", videoWidth);
            obj.put("height", videoHeight);
            obj.put("viewWidth", viewWidth);
            obj.put("viewHeight", viewHeight);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return obj;
    }

    /**
     * Mutes by posting mutePlayer and publishing VIDEO_MUTED at once. It returns false only when
     * closed or with no player, because the catch blocks cover the post and the publish, not the
     * mute itself, which runs later.
     */
    @Override
    public synchronized boolean hasMedia() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        if (exoPlayer == null) return false;

        try {
            new Handler(Looper.getMainLooper()).post(this::mutePlayer);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_MUTED, null);
        } catch (IllegalStateException err) {
            Logger.logError(TAG, "mute has failed: " + err);
            return false;
        } catch (Exception err) {
            Logger.logError(TAG, "mute has failed: " + err);
            return false;
        }
        return true;
    }

    /**
     * Pauses, and only while Playing. It records whether the item is live and when the pause
     * began, for shouldSuspend, then posts pausePlayer, which sets Paused.
     */
    @Override
    public synchronized boolean hasFinished() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        if (state2 != PlayerStatus.Playing) {
            Logger.logError(TAG, "Pause video has failed for the current state: " + state2);
            return false;
        }

        pausedFromPlaylist = isFromPlaylist();
        pausedAt = System.currentTimeMillis();

        new Handler(Looper.getMainLooper()).post(this::pausePlayer);
        return true;
    }

    /**
     * Each call reads the position once through the main looper and derives buffering, stall,
     * resume-offset and playhead events from how it moved since the last call. In Idle it only
     * enforces the load timeout.
     */
    @Override
    public synchronized void onPeriodicUpdate() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return;
        }

        if (state2 == PlayerStatus.Idle) {
            // The timeout counts from when the load runnable set prepareStartTime, not from
            // loadItem. Example: with loadTimeoutMs 20000, a poll 20001 ms later raises
            // ExcessiveBuffering, and isPreparing is cleared first so it fires once.
            if (isPreparing && (System.currentTimeMillis() - prepareStartTime) > JalvilixConfig.getInstance().adSettings.loadTimeoutMs) {
                isPreparing = false;
                handlePlayerError(new Exception("Player loading for too long"), PlayerErrorType.ExcessiveBuffering);
            }
            return;
        }


        if (exoPlayer == null) {
            Logger.logError(TAG, "Media Player unavailable. Trying to access getCurrentPosition(). Returning.");
            return;
        }

        // Returns only on the poll that suspends. Later polls have isSuspended already set, so
        // they carry on and read the stopped player.
        if (shouldSuspend()) {
            return;
        }

        // -1 means the main-looper read timed out or failed, and the poll is dropped without
        // touching any counter.
        final long ts = getPositionBlocking();
        if (ts == -1) return;

        // The first poll after reset only records the position. While the player itself reports 0,
        // every poll takes this branch, so buffering, stall and resume-offset counting wait until
        // the position moves.
        if (lastPolledPosition == 0) {
            lastPolledPosition = ts;
            sequence = 0;
        } else {
            // prepared doubles as the buffering flag. After a first poll at 4000, the fifth
            // further Playing poll still at 4000 brings sequence to 5, sets the flag and publishes
            // VIDEO_BUFFERING_STARTED; the next poll with a moved position clears it and publishes
            // VIDEO_BUFFERING_COMPLETED.
            if (lastPolledPosition == ts && !prepared && state2 == PlayerStatus.Playing) {
                if (++sequence >= 5) {
                    prepared = true;
                    sequence = 0;
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            } else if (prepared && lastPolledPosition != ts) {
                sequence = 0;
                prepared = false;
                SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                sequence = 0;
            }

            // Advances only after loadItem set a positive live resume point. Example: 90000 with
            // polls at 1000 then 1400 becomes 90400, which is later sent as ct and saved under
            // seekTo on error.
            if (resumePositionMs > 0) {
                resumePositionMs += ts - lastPolledPosition;
            }

            // retryCount counts unchanged Playing polls separately from sequence, with an
            // integer-divided limit. With stallTimeoutMs 10000 the limit is 50, so the 51st such
            // poll resets the counter and raises ExcessiveBuffering; a moved position resets it
            // earlier.
            if (state2 == PlayerStatus.Playing && lastPolledPosition == ts) {
                if (++retryCount > JalvilixConfig.getInstance().adSettings.stallTimeoutMs / 200) {
                    retryCount = 0;
                    handlePlayerError(new Exception("Stalled too long"), PlayerErrorType.ExcessiveBuffering);
                    return;
                }
            } else if (lastPolledPosition != ts && retryCount > 0) {
                Logger.logError(TAG, "Err count reset");
                retryCount = 0;
            }
            lastPolledPosition = ts;
        }


        // The playhead is reported only when no client-side ad is playing, which also costs a wait
        // of up to 200 ms on the main looper.
        if (!isPlayingAdBlocking()) {
            if (hlsManager != null && state2 == PlayerStatus.Playing) {
                // The tracker gets seconds (12500 becomes 12.5) and reports back through
                // AdEventListener.onPosition, which is why the generic playhead below is skipped
                // when a tracker exists.
                hlsManager.onPlayheadUpdate(ts / 1000.00);
            }

            // No playhead is published while the buffering flag is set.
            if (state2 == PlayerStatus.Playing && !prepared) {
                if (hlsManager != null) return;

                Bundle bundle = new Bundle();
                bundle.putLong("ts", ts);
                bundle.putLong("position", ts);
                bundle.putLong("duration", getDurationBlocking());
                if (resumePositionMs > 0) bundle.putLong("ct", resumePositionMs / 1000);

                SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYHEAD, bundle);
            }

        } else {
            Logger.logDebug(TAG, "Playing client-side ad...");
        }
    }

    // Resume video play session
    @Override
    public synchronized boolean isReady() {
        // Resumes. A suspended or suspendable live item restarts through resumePlayback, Ready
        // starts through isBuffering, and Paused posts resumePlayerOnMain and moves to Playing at
        // once. Any other state fails.
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        // shouldSuspend can suspend right here, so a live item paused for over a minute is
        // restarted rather than resumed in place.
        if (isSuspended || shouldSuspend()) {
            return resumePlayback();
        }

        if (state2 == PlayerStatus.Ready) {
            return isBuffering();
        }

        if (state2 != PlayerStatus.Paused) {
            Logger.logError(TAG, "Resume video has failed for the current state: " + state2);
            return false;
        }

        new Handler(Looper.getMainLooper()).post(this::resumePlayerOnMain);

        setState(PlayerStatus.Playing, "resume()");

        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_RESUMED, null);

        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);
        return true;
    }

    /**
     * Starts from Ready. It shows the surface unless muted, posts startPlayback, and publishes
     * VIDEO_STARTED with the duration, a read that can block up to 200 ms. Only then does it set
     * Playing.
     */
    @Override
    public synchronized boolean isBuffering() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        if (state2 != PlayerStatus.Ready) {
            Logger.logError(TAG, "Start video has failed for the current state: " + state2);
            return false;
        }

        if (surfaceView.getVisibility() != View.VISIBLE && !muted) {
            setSurfaceVisibilityAsync(View.VISIBLE);
        }

        new Handler(Looper.getMainLooper()).post(this::startPlayback);

        Bundle bundle = new Bundle();
        bundle.putDouble("duration", getDurationBlocking().doubleValue());
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_STARTED, bundle);
        setState(PlayerStatus.Playing, "start()");

        flushPendingMetadata();

        // Without a tracker and without an ad flag on the item, content is announced here; with a
        // tracker, onContentBlock announces each content block.
        if (hlsManager == null && !currentItem.hasAd()) {
            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_CONTENT_STARTED, null);
        }

        // A bitrate seen before Ready was stored but not published by the format listeners, so it
        // goes out now. After reset it is -1 until a format arrives, and then nothing is sent.
        if (bitrate > 0) {
            Bundle bitrateBundle = new Bundle();
            bitrateBundle.putInt("bitrate", (int) bitrate);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BITRATE_CHANGED, bitrateBundle);
        }

        // A seek still pending here, including 0, which onStateReady leaves in place, is sent
        // straight to the player from this thread after a black-screen request.
        if (pendingSeekMs != -1) {
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.SHOW_BLACK_SCREEN, new Bundle());
            exoPlayer.k(pendingSeekMs);
        }

        return true;
    }

    /**
     * Stops, and only from Ready, Playing or Paused. The state goes to Idle at once while the stop
     * is posted, so a later onStateEnded is ignored and this is the only VIDEO_ENDED, carrying
     * isStopped set to true.
     */
    @Override
    public boolean isEnded() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return false;
        }

        EnumSet<PlayerStatus> validStates = EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused);
        if (validStates.contains(state2)) {

            new Handler(Looper.getMainLooper()).post(this::stopPlayer);

            setState(PlayerStatus.Idle, "stop()");

            Bundle bundle = new Bundle();
            bundle.putBoolean("isStopped", true);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_ENDED, bundle);
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.UPDATE_PLAY_PAUSE_ICON, null);

            return true;
        } else {
            Logger.logDebug(TAG, "Stop is ignored. Current state: " + state2);
            return false;
        }
    }

    /**
     * Unmutes by posting unmutePlayer, which reapplies playbackSpeed, and publishing VIDEO_UNMUTED
     * at once. It returns false only when closed or with no player.
     */
    @Override
    public synchronized boolean isFailed() {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        if (exoPlayer == null) return false;

        try {
            new Handler(Looper.getMainLooper()).post(this::unmutePlayer);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_UNMUTED, null);
        } catch (IllegalStateException err) {
            Logger.logError(TAG, "unmute has failed: " + err);
            return false;
        } catch (Exception err) {
            Logger.logError(TAG, "unmute has failed: " + err);
            return false;
        }
        return true;
    }

    /**
     * Order matters here. isEnded stops and reports while the state is still valid. reset must
     * come before super.close because it returns early once closed. hideSurface is posted after
     * the releasePlayer that reset posted, so it runs later.
     */
    @Override
    protected void close() {
        isEnded();
        reset();
        super.close();
        executor.shutdown();
        bandwidthMeter = null;
        mediaSourceFactory = null;

        new Handler(Looper.getMainLooper()).post(this::hideSurface);
    }

    /**
     * Clears per-item state. It posts the player release and resets the fields at once, rebuilding
     * streamMetadata for the next load. playUrl, sessionId, cdnProvider, pendingSeekMs and the
     * view size are not cleared here.
     */
    @Override
    public void reset() {
        Logger.logDebug(TAG, "V4Player resetComponent fired");
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return;
        }

        new Handler(Looper.getMainLooper()).post(this::releasePlayer);

        lastDashPeriodStart = -1;
        currentItem = null;
        streamMetadata = new AdBreakTracker();
        hlsManager = null;
        bitrate = -1;
        playheadPosition = -1;
        lastPolledPosition = 0;
        videoWidth = -1;
        videoHeight = -1;
        resumePositionMs = -1;
        pausedFromPlaylist = false;
        isSuspended = false;
        pausedAt = -1;
        isPlayingAdFlag = false;

        super.reset();
    }

    // region TrackSelector

    public com.google.android.exoplayer2.trackselection.t getTrackSelector() {
        // Null once close has posted hideSurface and it has run.
        return trackSelector;
    }

    /**
     * Returns a group index, not a track index, among renderers whose f() type is 3, picking a
     * group that holds a track whose d equals the language. The break leaves only the track loop,
     * so a later matching group replaces an earlier one. Example: groups [en], [fr], [en] with en
     * give 2, and with de, which has no match, give 0; a null language or null mapped info gives
     * -1.
     */
    @Override
    public int findTrack(String language) {
        int selectedTrack = -1;
        com.google.android.exoplayer2.trackselection.x.a mappedTrackInfo = trackSelector.l();
        if (language == null || mappedTrackInfo == null) {
            return selectedTrack;
        }
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.d(); rendererIndex++) {
            if (mappedTrackInfo.f(rendererIndex) == 3) {
                i1 trackGroups = mappedTrackInfo.g(rendererIndex);
                for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
                    h1 trackGroup = trackGroups.b(groupIndex);
                    for (int trackIndex = 0; trackIndex < trackGroup.a; trackIndex++) {
                        if (Objects.equals(trackGroup.c(trackIndex).d, language)) {
                            selectedTrack = groupIndex;
                            break;
                        }
                    }
                }
                // fall back to the first text group when no language matched
                if (selectedTrack == -1) {
                    if (trackGroups.a > 0) {
                        selectedTrack = 0;
                    }
                }
            }
        }
        return selectedTrack;
    }

    /**
     * Posts applySpeed to the main looper and returns at once; nothing reads the FutureTask's
     * result.
     */
    @Override
    public void setPlaybackRate(final float value) {
        FutureTask<Boolean> future = new FutureTask<>(() -> applySpeed(value));
        new Handler(Looper.getMainLooper()).post(future);
    }

    // endregion

    @Override
    public void onPlaybackInfo(final u2 mediaItem, Playable item) {
        // Second load path, for a ready-made media item: no manifest fetch and no ads or DRM
        // configuration from this class. reset runs first because it clears hlsManager, which the
        // json extra then rebuilds; a parse failure just leaves no tracker.
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(JalvilixPlayer2.class) + " is called after being closed.");
            return;
        }

        reset();

        Bundle extras = mediaItem.e.G;
        if (extras != null && extras.containsKey("json")) {
            try {
                String json = extras.getString("json");
                loadHlsFromJson(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        currentItem = item;
        final StreamType streamType = item.getStreamType();
        if (streamType == null) {
            Logger.logError(TAG, "Unsupported video format at " + item.getCurrentUrl());
            return;
        }

        // start preparing
        setState(PlayerStatus.Idle, "prepare()");

        pendingMetadata = new ArrayList<>();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (JalvilixPlayer2.this) {
                    if (isClosed()) {
                        Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
                        return;
                    }

                    com.google.android.exoplayer2.trackselection.t.d trackSelectorParams =
                            com.google.android.exoplayer2.offline.m.a(contextRef.get());

                    // mediaSourceFactory becomes the upstream of a cache.d.c factory over
                    // DownloadApiImpl.downloadCache, and j(null) is set. The result is kept in
                    // cacheSourceFactory and feeds the d0 source factory given to the player
                    // builder.
                    com.google.android.exoplayer2.upstream.cache.d.c cacheFactory = new com.google.android.exoplayer2.upstream.cache.d.c();
                    cacheFactory.i(DownloadApiImpl.downloadCache);
                    cacheFactory.k(mediaSourceFactory);
                    cacheFactory.j(null);
                    cacheSourceFactory = cacheFactory;

                    j2.b builder = new j2.b(contextRef.get());
                    builder.m(trackSelector);
                    builder.l(new com.google.android.exoplayer2.source.d0(cacheSourceFactory));
                    exoPlayer = builder.a();
                    exoPlayer.P(trackSelectorParams);
                    exoPlayer.e(p.h, true);
                    playerStateListener = new PlayerStateListener();
                    exoPlayer.M(playerStateListener);
                    exoPlayer.b(new PlayerEventListener());

                    surfaceView.setSurfaceChangeListener(new SurfaceCallback());

                    surfaceView.requestFocus();
                    exoPlayer.G();
                    exoPlayer.u(mediaItem);
                    exoPlayer.j();
                    exoPlayer.m(true);

                    // show surface so we can start play back
                    surfaceView.setVisibility(View.VISIBLE);
                    prepareStartTime = System.currentTimeMillis();
                    isPreparing = true;
                }
            }
        });
    }

    /**
     * Unmuting while Ready with a hidden surface shows it again, since onStateReady hides it when
     * muted. The visibility change is posted to the main looper.
     */
    @Override
    public void setMuted(boolean muted) {
        if (state2 == PlayerStatus.Ready && surfaceView.getVisibility() != View.VISIBLE && !muted) {
            setSurfaceVisibilityAsync(View.VISIBLE);
        }
        super.setMuted(muted);
    }

    /**
     * Live items reload (see below). For other items, with a tracker the target goes to it in
     * seconds, so 95500 becomes 95.5; otherwise the seek is posted to the main looper.
     */
    @Override
    public synchronized boolean seekTo(long positionMs) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        // Live items cannot seek in place. The target goes into "seekTo" (in ms, as loadItem reads
        // it), and the item reloads from the first play URL.
        if (currentItem != null && !currentItem.isVod()) {
            Logger.logDebug(TAG, "RestartTV: Trying to seek to " + positionMs);
            // loadItem rewrites the item's current URL, so the reload starts from the first URL
            // loaded, and loadItem then adds ts_play_at for the new position.
            String originalUrl = playUrl.toString();
            currentItem.getExtras().putLong("seekTo", positionMs);
            try {
                URL url = new URL(originalUrl);
                currentItem.setCurrentUrl(url);
            } catch (MalformedURLException e) {
                Logger.logError(TAG, "RestartTV seeking has failed.");
                e.printStackTrace();
                return false;
            }
            loadItem(currentItem);
            return true;
        }

        // Stays queued when the state does not allow seeking, and onStateReady applies it later.
        pendingSeekMs = positionMs;
        try {
            EnumSet<PlayerStatus> validStates = EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused);
            if (validStates.contains(state2)) {
                if (hlsManager != null) {
                    hlsManager.seekTo(positionMs / 1000.0);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> seekExoPlayer(positionMs));
                }
                pendingSeekMs = -1;
                return true;
            }
        } catch (IllegalStateException e) {
            return false;
        }

        Logger.logError(TAG, "Seek video has failed. state: " + state2);
        return false;
    }

    /**
     * Resolves the item's URL on the calling thread, which can block on network fetches and on the
     * two AsyncTasks, then hands the item to loadItemBlocking; MP4 items skip all resolution. A
     * missing URL, a failed VOD manifest fetch or a failed tracker load returns false, after reset
     * has already dropped the previous item.
     */
    @Override
    public synchronized boolean loadItem(Playable item) {
        if (isClosed()) {
            Logger.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return false;
        }

        // A buffering start published earlier is closed with a completion before reset clears the
        // state.
        if (prepared) {
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
        }

        reset();

        URL url = item.getCurrentUrl();
        // Only the first load sets playUrl; later loads, live seeks included, leave it as it is.
        if (playUrl == null) {
            playUrl = url;
        }

        if (url == null) {
            Logger.logError(TAG, "Invalid Play URL");
            return false;
        }

        boolean loaded = true;
        if (item.getStreamType() != StreamType.MP4) {
            String streamUrl = url.toString();

            // The live resume point is read from the seekTo extra in ms and sent in seconds.
            // Example: 90000 gives ts_play_at=90, joined with & when the URL already has a query
            // and with ? otherwise.
            if (!item.isVod() && item.getExtras().getLong("seekTo") > 0) {
                resumePositionMs = item.getExtras().getLong("seekTo");
                long startAt = resumePositionMs / 1000;
                Logger.logDebug(TAG, "Starting stream at " + startAt);
                if (streamUrl.indexOf('?') != -1) {
                    streamUrl = streamUrl + "&ts_play_at=" + startAt;
                } else {
                    streamUrl = streamUrl + "?ts_play_at=" + startAt;
                }
            }

            // For VOD the manifest comes from the item or from a fetch of streamUrl. It is either
            // an HLS playlist starting with #EXTM3U or a JSON wrapper that names the real master
            // URL and session id.
            if (item.isVod()) {
                String manifest = item.getManifest();
                if (manifest == null) {
                    manifest = HttpUtil.fetchTextWithTimeouts(streamUrl, 1, 10*1000, 10*1000);
                }
                if (manifest == null) {
                    handlePlayerError(new Exception("Couldn't get master file"), PlayerErrorType.NetworkError);
                    return false;
                }

                JSONObject json = null;
                try {
                    // Any exception in this block is swallowed, so a malformed JSON manifest
                    // leaves json null and streamUrl unchanged.
                    if (manifest.startsWith("#EXTM3U")) {
                        // read the session id from the first variant line
                        for (String line : manifest.split("\n")) {
                            if (line.startsWith("http") || line.startsWith("rendition")) {
                                Uri uri = Uri.parse(line);
                                sessionId = uri.getQueryParameter("i");
                                if (sessionId == null || sessionId.isEmpty()) {
                                    sessionId = uri.getQueryParameter("anvsid");
                                }
                                break;
                            }
                        }
                    } else {
                        json = new JSONObject(manifest);
                        // For the JSON form, streamUrl becomes master_m3u8. Except for DASH, the
                        // manifest is refetched from it; for DASH the JSON text is kept.
                        if (json.optString("master_m3u8", null) != null) {
                            streamUrl = json.optString("master_m3u8");
                            sessionId = json.optString("session_id");
                            if (item.getStreamType() != StreamType.DASH) {
                                manifest = HttpUtil.fetchTextWithTimeouts(streamUrl, 1, 10*1000, 10*1000);
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // With DAI enabled a tracker must load or the item is rejected. DASH with a breaks
                // key uses the JSON; everything else parses the manifest as a master playlist.
                // With DAI off, loaded stays true and no tracker exists.
                if (JalvilixConfig.getInstance().adSettings.daiEnabled) {
                    loaded = json != null && json.has("breaks") && item.getStreamType() == StreamType.DASH
                            ? loadHlsFromJson(json)
                            : loadHlsManifest(streamUrl, manifest);
                }
            }

            if (item.getStreamType() == StreamType.DASH) {
                try {
                    if (!item.isVod()) {
                        // A live DASH URL is replaced by its MPD's Location element, if one is
                        // present. Each AsyncTask get() blocks this thread until the fetch ends,
                        // and failures are only printed before loading continues with the current
                        // URL.
                        streamUrl = new MpdLocationTask().execute(new URL(streamUrl)).get()[0].toString();
                    }
                    // Becomes the MPD's jalvilixCdnProvider attribute, or null when it is absent
                    // or unreadable.
                    cdnProvider = new CdnProviderTask().execute(new URL(streamUrl)).get();
                } catch (InterruptedException | ExecutionException | MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            try {
                item.setCurrentUrl(new URL(streamUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // Checked after the URL rewriting, so a rejected item still has its current URL updated.
        if (!loaded) {
            return false;
        }

        // Set only now: reset cleared it, and loadItemBlocking reads it.
        currentItem = item;
        return loadItemBlocking();
    }

    // region ExoPlayer thread

    private static t.a createMediaSourceFactory(Context context, com.google.android.exoplayer2.upstream.z meter) {
        // Builds the shared upstream: a c0.b HTTP factory given HttpUtil.defaultUserAgent, the
        // meter through f, 8000 for both d and e, and c(true). It is wrapped in an a0.a factory
        // with the context, which also gets the meter.
        com.google.android.exoplayer2.upstream.c0.b httpFactory = new com.google.android.exoplayer2.upstream.c0.b();
        httpFactory.g(HttpUtil.defaultUserAgent);
        httpFactory.f(meter);
        httpFactory.d(8000);
        httpFactory.e(8000);
        httpFactory.c(true);
        com.google.android.exoplayer2.upstream.a0.a baseFactory = new com.google.android.exoplayer2.upstream.a0.a(context, httpFactory);
        baseFactory.c(meter);
        return baseFactory;
    }

    // endregion

    // region DASH event stream extraction

    private JSONObject buildEmsgJson(com.google.android.exoplayer2.source.dash.manifest.g period) {
        // Returns startTime plus, for each event stream with at least one event, the first event's
        // f bytes as a string keyed by the stream's scheme c, for the two jalvilix schemes only.
        // Other schemes and later events are ignored. The result holds startTime even when nothing
        // matched, so it is still published, and any exception gives null.
        if (period == null) return null;
        try {
            JSONObject result = new JSONObject();
            result.put("startTime", period.b);
            for (com.google.android.exoplayer2.source.dash.manifest.f eventStream : period.d) {
                if (eventStream.a.length > 0) {
                    final com.google.android.exoplayer2.metadata.emsg.a event = eventStream.a[0];
                    String scheme = eventStream.c;
                    String message = null;
                    if (scheme.equals("urn:jalvilix:ms2:20160719")) {
                        message = new String(event.f);
                    } else if (scheme.equals("urn:jalvilix:ms1:20160719")) {
                        message = new String(event.f);
                    }
                    if (message != null) {
                        result.put(scheme, message);
                    }
                }
            }
            return result;
        } catch (Exception err) {
            return null;
        }
    }
    // endregion

    // region Player Listeners

    public enum PlayerErrorType {
        /**
         * The ordinal is sent as err_what, so the order of these constants is part of the reported
         * error codes.
         */
        ExcessiveBuffering,
        RendererInitError,
        DecoderInitError,
        SourceError,
        RuntimeError,
        LoadError,
        UnsupportedTrackError,
        DrmError,
        NetworkError,
    }

    /**
     * Reads the jalvilixCdnProvider attribute from the MPD root of each URL. The last URL that has
     * one wins; null if none does or on any read error.
     */
    private static class CdnProviderTask extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            String provider = null;
            InputStreamReader reader = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                for (int i = 0; i < urls.length; i++) {
                    XmlPullParser parser = factory.newPullParser();
                    reader = new InputStreamReader(new URL(urls[i].toString()).openConnection().getInputStream());
                    parser.setInput(reader);
                    parser.next();
                    // Only the first event after setInput is tested, so the attribute is read only
                    // from a root MPD start tag.
                    if (t0.f(parser, "MPD") && parser.getAttributeValue(null, "jalvilixCdnProvider") != null) {
                        provider = parser.getAttributeValue(null, "jalvilixCdnProvider");
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return provider;
        }
    }

    /**
     * Returns the input URLs, each one replaced by the text of its Location element when its root
     * is MPD; the scan runs to the MPD end tag, so the last Location wins. A read or parse error
     * stops the loop, and the remaining URLs keep their original value.
     */
    public static class MpdLocationTask extends AsyncTask<URL, Void, URL[]> {
        @Override
        protected URL[] doInBackground(URL... urls) {
            URL[] resolved = urls.clone();
            InputStreamReader reader = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                for (int i = 0; i < urls.length; i++) {
                    XmlPullParser parser = factory.newPullParser();
                    reader = new InputStreamReader(new URL(urls[i].toString()).openConnection().getInputStream());
                    parser.setInput(reader);
                    parser.next();
                    if (t0.f(parser, "MPD")) {
                        // replace the URL with the MPD Location element, if any
                        do {
                            parser.next();
                            if (t0.f(parser, "Location")) {
                                resolved[i] = new URL(parser.nextText());
                            }
                        } while (!t0.d(parser, "MPD"));
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return resolved;
        }
    }

    private class SurfaceCallback implements JalvilixSurfaceView.SurfaceChangeListener {

        /**
         * Creation and destruction both route here. A null holder calls G(); otherwise the surface
         * of the view's own holder, not the argument, goes to p(). onSurfaceChanged does nothing.
         */
        private void updateVideoSurface(SurfaceHolder holder) {
            if (isClosed()) {
                Logger.logError(TAG, String.valueOf(SurfaceCallback.class) + " is called after being closed.");
                return;
            }

            Logger.logDebug(TAG, "updateVideoSurface");
            if (exoPlayer != null) {
                if (holder == null)
                    exoPlayer.G();
                else
                    exoPlayer.p(surfaceView.getHolder().getSurface());
            }
        }


        @Override
        public void onSurfaceChanged(SurfaceHolder holder) {
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            updateVideoSurface(holder);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            updateVideoSurface(holder);
        }
    }

    /**
     * Registered with M on each new player and removed with B in releasePlayer. Each method turns
     * one player callback into state changes or SDK events.
     */
    private class PlayerStateListener implements g3.d {

        /**
         * Only h2 errors are handled. Code 0 gives SourceError, code 2 gives RuntimeError, and
         * code 1 gives DecoderInitError when the cause from l() is a mediacodec.u.b or text.k
         * instance, otherwise RendererInitError. Other codes and other error types are only logged
         * above.
         */
        @Override
        public void S(d3 error) {
            Logger.logError("TESTERROR", error.a().toString());
            if (error instanceof h2) {
                h2 playbackError = (h2) error;
                switch (playbackError.d) {
                    case 0:
                        handlePlayerError(playbackError, PlayerErrorType.SourceError);
                        break;
                    case 1:
                        Exception cause = playbackError.l();
                        if (cause instanceof com.google.android.exoplayer2.mediacodec.u.b) {
                            handlePlayerError(playbackError, PlayerErrorType.DecoderInitError);
                        } else if (cause instanceof com.google.android.exoplayer2.text.k) {
                            handlePlayerError(playbackError, PlayerErrorType.DecoderInitError);
                        } else {
                            handlePlayerError(playbackError, PlayerErrorType.RendererInitError);
                        }
                        break;
                    case 2:
                        handlePlayerError(playbackError, PlayerErrorType.RuntimeError);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * State 3 while Idle ends the prepare timing and runs onStateReady. State 3 in any later
         * state calls hasFinished when S() is false, which pauses only when Playing. State 4 runs
         * onStateEnded, and other states are ignored.
         */
        @Override
        public void W(int playbackState) {
            switch (playbackState) {
                case 3:
                    if (state2 == PlayerStatus.Idle) {
                        TimeTracker.stop("mediaPlayer.prepare");
                        onStateReady();
                    } else if (!exoPlayer.S()) {
                        hasFinished();
                    }
                    break;
                case 4:
                    onStateEnded();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void P(x3 trackGroup) {
            if (trackSelector == null) return;
            com.google.android.exoplayer2.trackselection.x.a info = trackSelector.l();
            if (info == null) return;
            // Each unsupported video or audio check raises its own error. Only the first is
            // reported, because of the error latch (started).
            if (info.i(2) == 1) {
                handlePlayerError(new Exception("Unsupported video track type"), PlayerErrorType.UnsupportedTrackError);
            }
            if (info.i(1) == 1) {
                handlePlayerError(new Exception("Unsupported audio track type"), PlayerErrorType.UnsupportedTrackError);
            }

            // For each renderer whose c() type is 3 and that has groups, this publishes
            // EVENT_CC_AVAILABLE and a map from group index to the d of the group's first format,
            // or subtitleLabelPrefix plus the index. Example: two groups, the second unnamed, give
            // {0=en, 1=Subtitles1}.
            for (int i = 0; i < info.d(); i++) {
                if (exoPlayer.c(i) == 3) {
                    if (info.g(i).a > 0) {
                        Bundle bundle = new Bundle();
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_CC_AVAILABLE, bundle);
                        HashMap<Integer, String> ccList = new HashMap<>();
                        for (int j = 0; j < info.g(i).a; j++) {
                            Integer exoIndex = j;
                            String title = info.g(i).b(j).c(0).d;
                            if (title == null)
                                title = subtitleLabelPrefix + j;
                            ccList.put(exoIndex, title);
                        }
                        Bundle ccBundle = new Bundle();
                        ccBundle.putSerializable("ccListMap", ccList);
                        Logger.logDebug("CCTEST", ccBundle.toString());
                        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_WVTT_CC_AVAILABLE, ccBundle);
                    }
                }
            }

            // pendingEvents is rebuilt from every track whose h() value is 4, named by d or
            // numbered from 1 across unnamed tracks only. Example: en, unnamed, unnamed give en,
            // Subtitles1, Subtitles2, which differs from the ccList numbering above.
            pendingEvents.clear();
            int c = 0;
            for (int i = 0; i < info.d(); i++) {
                if (exoPlayer.c(i) == 3) {
                    i1 group = info.g(i);
                    if (group.a > 0) {
                        for (int j = 0; j < group.a; j++) {
                            h1 children = group.b(j);
                            for (int k = 0; k < children.a; k++) {
                                final o2 re = children.c(k);
                                if (info.h(i, j, k) == 4) {
                                    if (re.d != null && !re.d.isEmpty()) {
                                        pendingEvents.add(re.d);
                                    } else {
                                        c += 1;
                                        pendingEvents.add(subtitleLabelPrefix + c);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Logger.logDebug(TAG, "ClosedCaptionLanguageList is ready!");
        }

        /**
         * On each timeline change for an M3U8 item with a manifest, the playlist is fetched on a
         * new single-thread executor. Reason 1 also runs publishDashMetadata, which returns early
         * for manifests that are not manifest.c instances.
         */
        @Override
        public void U(w3 timeline, int reason) {

            Object manifest = exoPlayer.N();
            if (currentItem != null) {
                if (currentItem.getStreamType() == StreamType.M3U8 && manifest != null) {
                    try {
                        com.google.android.exoplayer2.source.hls.l hlsManifest = (com.google.android.exoplayer2.source.hls.l) manifest;
                        com.google.android.exoplayer2.source.hls.playlist.g playlist = hlsManifest.a;
                        // A failed cast or submit is only logged; download errors are printed
                        // inside fetchHlsMetadata.
                        Executors.newSingleThreadExecutor().execute(() -> fetchHlsMetadata(playlist));
                    } catch (Exception e) {
                        Logger.logWarning(TAG, String.format("Failed to retrieve Jalvilix Stream Metadata: %s",
                                e.getLocalizedMessage()));
                    }
                }
            }

            //Publish DASH metadata
            switch (reason) {
                case 1:
                    publishDashMetadata();
                    break;
            }
        }

        /**
         * A position change with reason 0 checks the DASH period again, so moving into a new
         * period publishes its event streams.
         */
        @Override
        public void L(g3.e oldPosition, g3.e newPosition, int reason) {
            //Publish DASH metadata
            switch (reason) {
                case 0:
                    publishDashMetadata();
                    break;
            }
        }

        /**
         * Joins the cue texts a with newlines and drops the final one, so cues A and B give the
         * caption A, a newline, then B. An empty list clears the text box.
         */
        @Override
        public void j(List<com.google.android.exoplayer2.text.c> cues) {
            if (cues.size() > 0) {
                StringBuilder text = new StringBuilder();
                for (com.google.android.exoplayer2.text.c cue : cues) {
                    text.append(cue.a).append('\n');
                }
                Bundle bundle = new Bundle();
                bundle.putString("caption", text.substring(0, text.length() - 1));
                bundle.putBoolean("is608", false);
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_CC_PRINT_TO_TEXTBOX, bundle);
            } else {
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
            }
        }

        @Override
        public void j0(boolean playWhenReady, int reason) {
        }

        /**
         * ID3 l entries go out as timed metadata from their c string. ID3 g and emsg entries are
         * parsed as JSON from f and go through publishJalvilixMetadata, falling back to raw bytes
         * when they are not JSON; with a tracker loaded these two kinds are skipped.
         */
        @Override
        public void w(com.google.android.exoplayer2.metadata.a metadata) {
            if (isClosed()) {
                Logger.logError(TAG, String.valueOf(PlayerStateListener.class) + " is called after being closed.");
                return;
            }

            if (currentItem == null) return;
            for (int i = 0; i < metadata.f(); i++) {
                com.google.android.exoplayer2.metadata.a.b entry = metadata.d(i);
                if (entry instanceof com.google.android.exoplayer2.metadata.id3.l) {
                    com.google.android.exoplayer2.metadata.id3.l m = (com.google.android.exoplayer2.metadata.id3.l) entry;
                    publishTimedMetadata(m.c.getBytes());
                } else if (entry instanceof com.google.android.exoplayer2.metadata.id3.g && hlsManager == null) {
                    com.google.android.exoplayer2.metadata.id3.g m = (com.google.android.exoplayer2.metadata.id3.g) entry;
                    try {
                        final JSONObject data = JsonUtil.normalize(new JSONObject(new String(m.f)));
                        publishJalvilixMetadata(data);
                    } catch (JSONException err) {
                        publishTimedMetadata(m.f);
                    }
                } else if (entry instanceof com.google.android.exoplayer2.metadata.emsg.a && hlsManager == null) {
                    com.google.android.exoplayer2.metadata.emsg.a m = (com.google.android.exoplayer2.metadata.emsg.a) entry;
                    try {
                        final JSONObject data = JsonUtil.normalize(new JSONObject(new String(m.f)));
                        publishJalvilixMetadata(data);
                    } catch (JSONException err) {
                        publishTimedMetadata(m.f);
                    }
                }
            }
        }

        /**
         * Runs on its executor thread and downloads the playlist's a URL through
         * PlaylistMetadataExtractor. An empty result is not published, and any failure is only
         * printed.
         */
        private void fetchHlsMetadata(com.google.android.exoplayer2.source.hls.playlist.g playlist) {
            try {
                final JSONObject metadata = new PlaylistMetadataExtractor(contextRef.get()).downloadAndParse(playlist.a).toJson();
                if (metadata.length() > 0) {
                    Logger.logDebug(TAG, "Publishing Jalvilix metadata...");
                    // Wrapped under this key so publishJalvilixMetadata treats it as CDN and session
                    // data.
                    publishJalvilixMetadata(new JSONObject().put("jalvilixStreamMetadataJSON", metadata));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void I(f3 playbackParameters) {
            Logger.logDebug(TAG, "onPlaybackParametersChanged. Speed: " + playbackParameters.a);
        }
    }


    /**
     * Registered with b on each new player for video size, format bitrate and n errors.
     */
    private class PlayerEventListener implements q1 {

        @Override
        public void J(q1.a eventTime, com.google.android.exoplayer2.video.b0 videoSize) {

            if (isClosed()) {
                Logger.logError(TAG, String.valueOf(PlayerEventListener.class) + " is called after being closed.");
                return;
            }

            videoWidth = videoSize.a;
            videoHeight = videoSize.c;

            DisplayMetrics dm = contextRef.get().getResources().getDisplayMetrics();
            viewWidth = Math.min(surfaceView.getMeasuredWidth(), dm.widthPixels);
            viewHeight = Math.min(surfaceView.getMeasuredHeight(), dm.heightPixels);

            // heightA is the width when fitting to the view height, and widthA is that height;
            // widthB and heightB fit to the view width. A landscape view fits to height unless
            // that width exceeds the view width, and a portrait view fits to width unless that
            // height exceeds the view height. Example: 1280x720 in 1920x1080 gives 1920x1080, in
            // 1080x1920 gives 1080x607, and 640x480 in 1920x1080 gives 1440x1080.
            double videoAspect = (double) videoWidth / videoHeight;
            int heightA = (int) (viewHeight * videoAspect);
            int widthA = viewHeight;
            double viewAspect = (double) videoHeight / videoWidth;
            int widthB = viewWidth;
            int heightB = (int) (viewWidth * viewAspect);
            if (viewWidth > viewHeight ? heightA > viewWidth : heightB <= viewHeight) {
                viewWidth = widthB;
                viewHeight = heightB;
            } else {
                viewWidth = heightA;
                viewHeight = widthA;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("width", videoWidth);
            bundle.putInt("height", videoHeight);
            bundle.putInt("viewWidth", viewWidth);
            bundle.putInt("viewHeight", viewHeight);

            Logger.logDebug(TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + videoSize.a + " | " + videoSize.c);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEOVIEW_SIZE_CHANGED, bundle);
        }

        /**
         * Every new positive bitrate is stored, but it is published only in Ready, Playing or
         * Paused; isBuffering publishes a stored value on start.
         */
        @Override
        public void i0(q1.a eventTime, o2 format, com.google.android.exoplayer2.decoder.i decoderReuse) {
            if (format != null) {
                if (bitrate != format.i && format.i > 0) {
                    bitrate = format.i;
                    EnumSet<PlayerStatus> checkers = EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused);
                    if (!checkers.contains(state2)) return;
                    Bundle bundle = new Bundle();
                    bundle.putInt("bitrate", format.i);
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BITRATE_CHANGED, bundle);
                }
            }
        }

        /**
         * Every error reported here counts as DrmError and passes through the error latch.
         */
        @Override
        public void n(q1.a eventTime, Exception error) {
            handlePlayerError(error, PlayerErrorType.DrmError);
        }
    }

    /**
     * Attached only to MP4 sources; any load error is reported as LoadError, which stops the
     * player.
     */
    private class Mp4SourceListener implements q0 {
        @Override
        public void k0(int windowIndex, o0.b mediaPeriodId, com.google.android.exoplayer2.source.h0 loadEventInfo,
                       com.google.android.exoplayer2.source.k0 mediaLoadData, IOException error, boolean wasCanceled) {
            handlePlayerError(error, PlayerErrorType.LoadError);
        }
    }

    /**
     * Attached to HLS and DASH sources in loadItemBlocking; load events and load errors are only
     * logged here.
     */
    private class DashSourceListener implements q0 {

        @Override
        public void l(int windowIndex, o0.b mediaPeriodId, com.google.android.exoplayer2.source.h0 loadEventInfo,
                      com.google.android.exoplayer2.source.k0 mediaLoadData) {
            Logger.logInfo(TAG, "Load started.");
        }

        @Override
        public void h(int windowIndex, o0.b mediaPeriodId, com.google.android.exoplayer2.source.k0 mediaLoadData) {
            Logger.logError(TAG, "Upstream discarded.");
        }

        @Override
        public void k0(int windowIndex, o0.b mediaPeriodId, com.google.android.exoplayer2.source.h0 loadEventInfo,
                       com.google.android.exoplayer2.source.k0 mediaLoadData, IOException error, boolean wasCanceled) {
            Logger.logError(TAG, "Load error.");
        }

        /**
         * Tracks bitrate from load data that has a format c and a data type b of 0 or 2, using the
         * same store-then-publish rule as PlayerEventListener.i0.
         */
        @Override
        public void f(int windowIndex, o0.b mediaPeriodId, com.google.android.exoplayer2.source.k0 mediaLoadData) {
            if (mediaLoadData.c == null) return;
            if (!(mediaLoadData.b == 2 || mediaLoadData.b == 0)) return;

            if ((bitrate != mediaLoadData.c.i && mediaLoadData.c.i > 0)) {
                bitrate = mediaLoadData.c.i;
                EnumSet<PlayerStatus> checkers = EnumSet.of(PlayerStatus.Ready, PlayerStatus.Playing, PlayerStatus.Paused);
                if (!checkers.contains(state2)) return;
                Bundle bundle = new Bundle();
                bundle.putInt("bitrate", mediaLoadData.c.i);
                SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_BITRATE_CHANGED, bundle);
            }
        }
    }

    /**
     * Receives callbacks, with times in seconds, from the StreamTracker built in loadHlsManifest
     * or loadHlsFromJson. They update currentItem's ad flag, playheadPosition and streamMetadata,
     * and publish ad and content events; several of them act only for DASH items.
     */
    private class AdEventListener implements StreamListener {

        /**
         * Converts seconds to ms, truncated, so 12.3456 gives 12345.
         */
        private void seekPlayer(double newPos) {
            if (exoPlayer != null) {
                exoPlayer.k((long) (newPos * 1000));
            }
        }

        /**
         * Publishes EVENT_SEEK_STARTED with both block indexes first, then seeks on the main
         * looper.
         */
        @Override
        public void onSeekTo(double newPos, int fromBlockIndex, int toBlockIndex) {
            Logger.logDebug("ANVHLS", "Player needs to seek to " + newPos + " from: " + fromBlockIndex + " to " + toBlockIndex);
            Bundle bundle = new Bundle();
            bundle.putInt("fromBlockIndex", fromBlockIndex);
            bundle.putInt("toBlockIndex", toBlockIndex);
            bundle.putDouble("seekPos", newPos);
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_SEEK_STARTED, bundle);
            new Handler(Looper.getMainLooper()).post(() -> seekPlayer(newPos));
        }

        @Override
        public void onCueEnded(int index) {
            Logger.logDebug("ANVHLS", "Ad ended. " + index);
            currentItem.setAd(false);
        }

        /**
         * Adds position and pod fields to the ad JSON in place, then passes it to
         * streamMetadata.handleAdInfo; if any put fails, the ad is dropped.
         */
        @Override
        public void onVastAdStarted(JSONObject ad, int index, int numAds, double pts, double totLen, String type, double[] durations, int adIndex, double adDuration) {
            Logger.logDebug("ANVHLS", "Vast ad started. podInx:" + index + " numAds:" + numAds + " contentTs:" + pts + " totDur: " + totLen + " type:" + type + " adIndex:" + adIndex + " adDur:" + adDuration);
            try {
                ad.put("contentTS", pts);
                ad.put("adPodIndex", index);
                ad.put("type", type);
                ad.put("realNumAds", numAds);
                ad.put("pod_duration", totLen);
                JSONArray list = new JSONArray();
                for (double d : durations) {
                    list.put(d);
                }
                ad.put("realDurations", list);
                ad.put("realAdIndex", adIndex);
                ad.put("duration", adDuration);
                ad.put("pod_duration", totLen);
            } catch (JSONException e) {
                Logger.logError(TAG, "Unable to cast vast str to json");
                return;
            }
            streamMetadata.handleAdInfo(ad);

        }


        /**
         * DASH only. Each tracking entry of type breakEnd, in any letter case, publishes
         * EVENT_AD_POD_END with its url; an entry without a url throws and stops the loop there.
         */
        @Override
        public void onTracking(JSONArray jsonArray) {
            Logger.logDebug("ANVDASH", "AdPod ended");

            if (currentItem.getStreamType() != StreamType.DASH) return;

            if (jsonArray != null) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String type = null;
                        JSONObject trackingItem = jsonArray.getJSONObject(i);
                        if ((type = trackingItem.optString("type", null)) != null) {
                            if (type.equalsIgnoreCase("breakEnd")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", trackingItem.getString("url"));
                                bundle.putString("reason", "AdBreak-end impression");
                                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_POD_END, bundle);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logError(TAG, "SmartXML parsing has failed.");
                }
            }
        }

        /**
         * Only durations reach the event, while positions are only logged. The loop is bounded by
         * durations, so positions must be at least as long.
         */
        @Override
        public void onAdPositions(double[] positions, double[] durations) {
            Logger.logDebug(TAG, "Ad List: ");
            for (int i = 0; i < durations.length; i++) {
                Logger.logDebug(TAG, "\t " + durations[i] + "\t " + positions[i]);
            }

            Bundle bundle = new Bundle();
            bundle.putDoubleArray("adlist", durations);
            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_LIST, bundle);
        }

        @Override
        public void onAdInfo(int adIndex, double adDuration, JSONObject adInfo) {
            String clickThroughURL = "";
            // The ad flag is set before the DASH check, so HLS trackers set it too, while
            // everything after runs only for DASH.
            currentItem.setAd(true);
            if (currentItem.getStreamType() != StreamType.DASH) return;
            Logger.logDebug("ANVDASH", "AdStarted: AdIndex:" + adIndex + "  dur:" + adDuration + " adInfo: " + adInfo);

            Bundle bundle = new Bundle();
            boolean isSkippable = adInfo.optBoolean("isSkippable", false);
            int skipOffset = adInfo.optInt("skipOffset", -1);

            VastAd vast = null;

            try {
                // adJson is a JSON string whose duration is replaced by the truncated ad length,
                // so 15.9 becomes 15. If it is missing or malformed, the VAST bundle goes out
                // empty and vast stays null.
                final JSONObject json = new JSONObject(adInfo.getString("adJson"));
                json.put("duration", (int) adDuration);
                bundle.putString("adid", json.optString("ad_id", ""));
                bundle.putString("adTitle", json.optString("ad_title", ""));
                bundle.putString("vast", json.toString());
                bundle.putBoolean("isSkippable", isSkippable);
                bundle.putInt("skipOffset", skipOffset);
                vast = new VastAd(json);
            } catch (JSONException e) {
                Logger.logError(TAG, "Could not export Ad Json Object from string.");
                e.printStackTrace();
            }

            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_INCOMING_VAST_AD, bundle);

            ArrayList<String> clickTracking = new ArrayList<>();
            ArrayList<String> expand = new ArrayList<>();
            ArrayList<String> collapse = new ArrayList<>();

            // Tracking URLs are sorted by type, in any letter case, into ClickTracking, expand,
            // collapse and ClickThrough, where the last ClickThrough wins. A missing array or an
            // entry without a type stops the sorting there, and the lists gathered so far are
            // still sent.
            try {
                JSONArray trackingArray = adInfo.getJSONArray("tracking");
                for (int i = 0; i < trackingArray.length(); i++) {
                    JSONObject trackingItem = trackingArray.optJSONObject(i);
                    if (trackingItem.getString("type").equalsIgnoreCase("ClickTracking")) {
                        clickTracking.add(trackingItem.optString("url"));
                    } else if (trackingItem.getString("type").equalsIgnoreCase("expand")) {
                        expand.add(trackingItem.optString("url"));
                    } else if (trackingItem.getString("type").equalsIgnoreCase("collapse")) {
                        collapse.add(trackingItem.optString("url"));
                    } else if (trackingItem.getString("type").equalsIgnoreCase("ClickThrough")) {
                        clickThroughURL = trackingItem.optString("url");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError(TAG, "Error fetching ad tracking URLs");
            }

            Bundle extras = new Bundle();
            // seq is 1-based: adIndex 0 gives 1.
            extras.putInt("seq", adIndex + 1);
            extras.putDouble("duration", adDuration);
            extras.putString("clickThroughURL", clickThroughURL);
            extras.putStringArrayList("clickTrackingURL", clickTracking);
            extras.putStringArrayList("expand", expand);
            extras.putStringArrayList("collapse", collapse);
            extras.putString("type", adInfo.optString("type", "midroll"));
            extras.putBoolean("isSkippable", isSkippable);
            if (isSkippable) extras.putInt("skipOffset", skipOffset);

            if (vast != null) {
                extras.putString("adTitle", vast.getTitle());
                extras.putString("adId", vast.getAdId());
                final JSONArray verifications = vast.getVerificationsJson();
                final JSONArray companions = vast.getCompanionsJson();
                extras.putString("verifications", verifications != null ? verifications.toString() : "[]");
                extras.putString("companions", companions != null ? companions.toString() : "[]");
                extras.putString("iconImageURL", vast.getIconData());
                extras.putString("iconClickThroughURL", vast.getClickThrough());
                extras.putStringArrayList("iconClickTrackingURLs", (ArrayList) vast.getClickTrackings());
                extras.putStringArrayList("iconViewTrackingURLs", (ArrayList) vast.getViewTrackings());
                extras.putInt("adBitrate", vast.getBitrateKbps());
                extras.putString("icons", vast.getIconsJson());
            }
            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, extras);
        }

        /**
         * Converts seconds to ms, truncated, so ts 12.3456 gives 12345. skipTime is sent only when
         * timeToSkip is 0 or more, and the stored playhead is what getPosition returns while a
         * tracker exists.
         */
        @Override
        public void onPosition(double ts, double duration, double originalTs, int block, int cueIndex, double timeToSkip) {
            long t = (long) (ts * 1000);
            long ttsk = (long) (timeToSkip * 1000);
            Bundle bundle = new Bundle();
            bundle.putLong("ts", t);
            bundle.putLong("ots", (long) (originalTs * 1000));
            bundle.putLong("position", t);
            bundle.putLong("duration", (long) (duration * 1000));

            if (timeToSkip >= 0)
                bundle.putLong("skipTime", ttsk);


            playheadPosition = t;
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYHEAD, bundle);
        }

        @Override
        public void onAdBlockStarted(int index, int numAds, double length, double[] durations, String UI, double pts, JSONArray trackingEvents) {


            // DASH only. breakStart tracking entries send EVENT_PING_REQUEST, and a pod with at
            // least one ad publishes STREAMINFO_ADPOD_STARTED.
            if (currentItem.getStreamType() != StreamType.DASH) return;


            if (trackingEvents != null) {
                try {
                    for (int i = 0; i < trackingEvents.length(); i++) {
                        String type = null;
                        JSONObject trackingItem = trackingEvents.getJSONObject(i);
                        if ((type = trackingItem.optString("type", null)) != null) {
                            if (type.equalsIgnoreCase("breakStart")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", trackingItem.getString("url"));
                                bundle.putString("reason", "AdBreak-slot impression");
                                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_PING_REQUEST, bundle);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logError(TAG, "SmartXML parsing has failed.");
                }
            }

            if (numAds > 0) {
                // Builds the log text; two ads of 15 and 30 seconds log as [15.00 | 30.00 ].
                StringBuilder durationInseconds = new StringBuilder();
                durationInseconds.append('[');
                for (int i = 0; i < durations.length; i++) {
                    durationInseconds.append(String.format(Locale.ENGLISH, "%.2f ", durations[i]));
                    if (i < durations.length - 1) {
                        durationInseconds.append('|').append(' ');
                    }
                }
                durationInseconds.append(']');
                Logger.logDebug("ANVDASH", "AdPodStarted: AdPodIndex:" + index + " numAds:" + numAds + " type: " + UI + " adPodDuration: " + length + " durations:" + durationInseconds.toString());

                Bundle bundle = new Bundle();
                bundle.putDouble("duration", length);
                bundle.putInt("numOfAds", numAds);
                bundle.putInt("adPodIndex", index);
                bundle.putDoubleArray("durations", durations);
                bundle.putString("type", UI);
                bundle.putDouble("contentTS", pts);
                SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, bundle);
            }
        }

        @Override
        public void onContentBlock(int index, double length, double pts) {

            // Clears the ad flag and announces a content block with length and pts truncated to
            // whole seconds, so 29.9 becomes 29. streamMetadata.currentAd is then replaced by an
            // empty object.
            currentItem.setAd(false);
            Logger.logDebug("ANVHLS", "Chapter started: index:" + index + " dur:" + length);

            Bundle bundle = new Bundle();
            bundle.putInt("blockdur", (int) length);
            bundle.putInt("block", index);
            bundle.putInt("blockStartTime", (int) pts);

            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_CONTENT_STARTED, bundle);

            streamMetadata.currentAd = new JSONObject();
        }

        @Override
        public void onBlockEnded(int index, boolean graceful) {
            Logger.logDebug("ANVHLS", "Chapter ended: block " + index + " isGraceful: " + graceful);
        }

        @Override
        public void onStreamStart(double startTime, JSONObject avMetaDataJson) {
            // DASH only. A first tracking entry of type videoView, in any letter case, is
            // published as EVENT_SMART_XML; an empty or missing first entry is logged and ignored.
            if (currentItem != null && currentItem.getStreamType() == StreamType.DASH) {
                Logger.logDebug("ANVDASH", "onStreamStarted");
                try {
                    JSONObject videoViewreporting = avMetaDataJson.getJSONArray("tracking").optJSONObject(0);
                    if (videoViewreporting == null || videoViewreporting.length() == 0) {
                        Logger.logError("ANVDASH", "Tracking Array is empty. No tracking beacons found. . . ");
                        return;
                    }

                    if (videoViewreporting.optString("type").equalsIgnoreCase("videoView")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", videoViewreporting.getString("type"));
                        bundle.putString("url", videoViewreporting.getString("url"));
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_SMART_XML, bundle);
                    }
                } catch (JSONException e) {
                    Logger.logError(TAG, "Unable to parse video view json");
                }
            }
        }
    }

    // endregion
}
