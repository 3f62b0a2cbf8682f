package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixException;
import com.jalvilix.androidsdk.integration.PlayerEventListener;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.player.chromecast.ChromecastController;
import com.jalvilix.androidsdk.player.chromecast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.ttml.TtmlParser;
import com.jalvilix.androidsdk.util.ChromecastPayloads;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.MiscUtils;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.u2;
import com.google.android.exoplayer2.ui.AdOverlayInfo;
import com.google.android.exoplayer2.ui.AdViewProvider;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JalvilixPlayer extends PlayerComponent implements PlayerEvents.CommandListener, PlayerEventListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "a0";

    /**
     * Held weakly: get() returns null once the Context is collected, a case that openUrl checks
     * for.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<PlayerLayout> uiRef;
    /**
     * Value that applyVolume passes to setPlaybackRate; reset() restores 1.0, and
     * STREAMINFO_CONTENT_STARTED reapplies it after ads.
     */
    private float volume = 1.0F;
    private VastTracker adManager;
    private VastForwarder streamManager;
    /**
     * Chosen in the constructor (VrVideoPlayer or JalvilixPlayer2), replaced by switchMediaPlayer
     * on cast connect or disconnect, and set to null by close().
     */
    private AbstractMediaPlayer mediaPlayerManager;
    private PlayerUiManager playerUIManager;
    /**
     * Replaced by loadPlaylist and nulled by reset(); playNextItem reads it at playlistIndex.
     */
    private ArrayList<Playable> playlist;
    /**
     * -1 after reset() means nothing has played yet, so the first playNextItem increment lands on
     * 0.
     */
    private int playlistIndex;
    /**
     * Set by each playNextBlock call and used at VIDEO_PREPARED to compute loadingDelay; -1 after
     * reset().
     */
    private long loadStartTime = -1L;

    /**
     * Every component here is reset by resetComponents and closed by close(), in list order.
     */
    private ArrayList<PlayerComponent> components;
    /**
     * Receive PlaybackEvents through dispatchEvent; the first handler to return true consumes the
     * event, so list order sets priority.
     */
    private ArrayList<PlayerEventListener> eventHandlers;
    /**
     * Receive AdEvent2 commands through notifyListeners with the same first-true-wins rule; the
     * media player and VastForwarder are in components only and never get these events.
     */
    private ArrayList<PlayerEvents.CommandListener> listeners;

    /**
     * Filled at STREAMINFO_AD_STARTED and read by getVideoStatus; reset() replaces it with a
     * zeroed instance.
     */
    private AdInfo adInfo;
    private ChromecastController chromecastController;
    /**
     * Stored from LOAD_REQUESTED; at cast connection a non-empty token selects the token-based
     * verification payload and becomes the ChromecastPlayer's custom URL.
     */
    private String videoToken;
    private boolean pausedByUser;
    /**
     * When true, resumeVideo and STREAMINFO_AD_STARTED unmute a muted player; loadPlaylist clears
     * it when an IMA ads loader exists.
     */
    private boolean pendingResume = false;

    /**
     * Kept so a reload (repeat, or toggling a started item) can pass the same start item back to
     * loadPlaylist.
     */
    private Playable startItem;
    /**
     * The Playable being played; null after reset() or close(), and when playNextItem runs past
     * the end of the playlist it keeps the last item it played.
     */
    private Playable currentItem;
    /**
     * Built only when the dfp plugin and IMA are both enabled; otherwise it stays null and the
     * media player gets no ads loader.
     */
    private AdsLoader adsLoader = null;
    AdViewProvider adOverlayProvider = null;

    /**
     * Throws JalvilixException when uiViews is null. Otherwise it builds every component,
     * registers them in a fixed order (eventHandlers: UI manager, caption manager, VAST tracker;
     * listeners: the same plus metadata handler and pinger), calls reset() so that playlistIndex
     * and adInfo hold valid values, and then sets up IMA client-side ads if they are configured.
     */
    public JalvilixPlayer(Context context, PlayerLayout uiViews) {
        // Checked before anything else because uiViews fields such as vpaidView and adController
        // are dereferenced right below.
        if (uiViews == null) {
            throw new JalvilixException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }

        this.contextRef = new WeakReference<>(context);
        this.uiRef = new WeakReference<>(uiViews);
        this.components = new ArrayList<>();
        this.eventHandlers = new ArrayList<>();
        this.listeners = new ArrayList<>();

        this.components.add(this.playerUIManager = new PlayerUiManager(context, uiViews));
        this.components.add(this.adManager = new VastTracker());
        this.components.add(this.streamManager = new VastForwarder(uiViews.vpaidView));

        // The useVr flag picks a VR player on the adController's VR view; otherwise a
        // JalvilixPlayer2 renders to its surface view.
        this.mediaPlayerManager = JalvilixConfig.getInstance().sdkConfig.useVr ? new VrVideoPlayer(uiViews.adController.getVrVideoView()) : new JalvilixPlayer2(context, uiViews.adController.getSurfaceView());

        this.components.add(this.mediaPlayerManager);
        HttpPinger httpPinger = new HttpPinger();
        this.components.add(httpPinger);
        MetadataHandler metadataHandler = new MetadataHandler();
        this.components.add(metadataHandler);
        CaptionManager captionManager = new CaptionManager();
        this.components.add(captionManager);

        // Registration order is the dispatch order: the UI manager sees each event first and can
        // consume it before the caption manager or VAST tracker does.
        this.eventHandlers.add(playerUIManager);
        this.listeners.add(playerUIManager);

        this.eventHandlers.add(captionManager);
        this.listeners.add(captionManager);
        this.listeners.add(metadataHandler);
        this.listeners.add(httpPinger);

        this.eventHandlers.add(adManager);
        this.listeners.add(adManager);

        // Runs before IMA setup so that playlistIndex is -1 and adInfo is non-null before any
        // event can arrive.
        this.reset();

        // setup ima sdk
        if (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.dfp) && JalvilixConfig.getInstance().adSettings.imaEnabled) {
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(context);
            // Each configured bound is forwarded only when it is non-null, leaving the builder's
            // own setting untouched otherwise.
            if (JalvilixConfig.getInstance().dfpConfig.clientSideSettings.bitrateMin != null)
                builder.f(JalvilixConfig.getInstance().dfpConfig.clientSideSettings.bitrateMin);
            if (JalvilixConfig.getInstance().dfpConfig.clientSideSettings.bitrateMax != null)
                builder.e(JalvilixConfig.getInstance().dfpConfig.clientSideSettings.bitrateMax);
            ImaAdEventListener imaAdCallback = new ImaAdEventListener();
            builder.c(imaAdCallback);
            // IMA ad errors are turned into an AD_FAILURE SDK event by onAdError.
            builder.setAdErrorListener(e -> {
               onAdError(e);
            });
            ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
            // With auto-play on, the IMA SDK starts ad breaks itself instead of waiting for the
            // app to start each break.
            settings.setAutoPlayAdBreaks(true);

            // Player type and version strings reported to the IMA SDK with its requests.
            settings.setPlayerType("jalvilix-android");
            settings.setPlayerVersion("6.1.1");
            settings.setDebugMode(JalvilixConfig.getInstance().dfpConfig.clientSideSettings.debugMode);
            builder.setImaSdkSettings(settings);


            adsLoader = builder.build();

            // Companion views from the SDK config, captured by the overlay provider below and read
            // on every getAdOverlayInfos call.
            ArrayList<View> comapnions = JalvilixConfig.getInstance().sdkConfig.companionViews;
            adOverlayProvider = new AdViewProvider() {
                @Override
                public ViewGroup getAdViewGroup() {
                    // The ad container is looked up inside the player layout on each call by its
                    // resource id and cast to FrameLayout.
                    return (FrameLayout) uiViews.findViewById(ResourceIds.dfpAdContainer);
                }

                @Override
                public List<AdOverlayInfo> getAdOverlayInfos() {
                    ArrayList<AdOverlayInfo> overlay = new ArrayList<>();
                    try {
                        for(View c : comapnions) {
                            overlay.add(new AdOverlayInfo.Builder(c, 3).build());
                        }
                    } catch (Exception e) {

                    }
                    return overlay;
                }
            };

            adsLoader.setSupportedContentTypes(4);
            // Both objects go to the media player only in this branch, so without IMA the player
            // gets neither a UI listener nor an ads loader.
            mediaPlayerManager.setUiListener(adOverlayProvider);
            mediaPlayerManager.setAdsListener(adsLoader);
        }
    }

    /**
     * Will dispatch the event to handlers, if an event is handled an enclosing loop it will get
     * consumed.
     *
     * @param event a valid playerEvent defined in enum PlaybackEvent
     * @param extra any information related to the event to be included in playerInfo.
     * @return true if event is consumed, false otherwise.
     */
    synchronized private boolean dispatchEvent(PlaybackEvent event, Bundle extra) {
        // Handlers are asked in registration order and the loop stops at the first true, so later
        // handlers and onPlayerEvent's own handling never see a consumed event.
        for (PlayerEventListener handler : eventHandlers) {
            if (handler.onPlayerEvent(event, extra)) {
                Logger.logDebug(TAG, handler.getClass() + " handled event: " + event);
                return true;
            }
        }

        return false;
    }

    private void onCaptionTrackChanged(int textTrackIndex) {
        // Only JalvilixPlayer2 exposes a track selector; with any other player a caption change by
        // the user has no effect.
        if (mediaPlayerManager instanceof JalvilixPlayer2) {
            playerUIManager.setRendererTrackSelection(textTrackIndex, ((JalvilixPlayer2) mediaPlayerManager).getTrackSelector());
        }
    }

    /**
     * Notify all event listener with given event and extras.
     */
    synchronized private boolean notifyListeners(PlayerEvents.AdEvent2 event, Bundle extras) {
        // Only logs the listener order; the loop below does the dispatching.
        for (int i = 0; i < listeners.size(); i++) {
            Logger.logDebug(TAG, "Listeners : " + (i + 1) + "/" + listeners.size() + " : " + listeners.get(i).getClass().getSimpleName());
        }
        // Stops at the first listener that returns true; VIDEOVIEW_TABBED and WHY_THIS_AD also use
        // this result to learn whether a listener took over showing the click-through dialog.
        for (PlayerEvents.CommandListener listener : listeners) {
            Logger.logDebug(TAG, listener.getClass().getSimpleName() + " handleEvent for : " + event);
            if (listener.handleEvent(event, extras)) {
                Logger.logDebug(TAG, listener.getClass() + " handled event: " + event);
                return true;
            }
        }

        return false;
    }

    /**
     * Every case that casts to ChromecastPlayer depends on the current player being one; a
     * ClassCastException or any other exception, such as null extras, is caught, and the event is
     * then simply ignored. Non-cast events match no case.
     */
    private void handleChromecastEvent(PlayerEvents.AdEvent2 event, Bundle extras) {
        try {
            switch (event) {
                case CHROMECAST_CAPTION_STATUS:
                    ((ChromecastPlayer) mediaPlayerManager).requestAvailableCaptions();
                    break;
                // Marks the player as Playing and publishes VIDEO_STARTED with the same extras,
                // which by now carry the current item's context from handleEvent, plus the
                // duration.
                case CHROMECAST_PLAYING_START:
                    mediaPlayerManager.setState(AbstractMediaPlayer.PlayerStatus.Playing, "start()");
                    extras.putDouble("duration", mediaPlayerManager.getDuration());
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_STARTED, extras);
                    break;
                case CHROMECAST_VIDEO_STARTED:
                    SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_CONTENT_STARTED, null);
                    break;
                case CHROMECAST_USER_PAUSE:
                    mediaPlayerManager.setState(AbstractMediaPlayer.PlayerStatus.Paused, "pause()");
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PAUSED, null);
                    break;
                case CHROMECAST_USER_RESUME:
                    mediaPlayerManager.setState(AbstractMediaPlayer.PlayerStatus.Playing, "resume()");
                    SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_RESUMED, null);
                    break;
                case CHROMECAST_VIDEO_COMPLETED:
                    ((ChromecastPlayer) mediaPlayerManager).notifyEndIfFinished();
                    break;
                case CHROMECAST_AD_BREAKS:
                    ((ChromecastPlayer) mediaPlayerManager).parseAdBreaks(extras);
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Opens the link in an external activity; its only caller is the positive answer to a YesNo
     * dialog in handleEvent.
     */
    private boolean openUrl(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Needed because the stored Context need not be an Activity, and Android requires a new
        // task to start an activity from other contexts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse(link));

        Context context = contextRef.get();
        // Returns false without starting anything once the weakly held Context has been collected.
        if (context == null) {
            Logger.logError(TAG, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
            return false;
        }

        context.startActivity(intent);
        return true;
    }

    /**
     * Called before each playlist step and by loadMediaItem so that every component, including the
     * media player, starts the next item from a clean state.
     */
    synchronized private void resetComponents() {
        for (PlayerComponent component : components) {
            component.reset();
        }
    }

    /**
     * Play the next MediaItem in the playlist.
     */
    private boolean playNextItem() {
        // isClosed() guards against a late event advancing a closed session.
        if (isClosed()) {
            Logger.logError(TAG, "playNextItemInPlaylist() is called after being closed.");
            return false;
        }

        Logger.logDebug(TAG, "playNextItemInPlaylist()");
        // Components are reset before the index moves, so state from the previous item cannot leak
        // into the next one.
        resetComponents();
        playlistIndex++;

        // For example, with 3 items the call that raises the index to 3 publishes
        // VIDEO_PLAYLIST_COMPLETED and returns false; a null playlist ends the same way.
        if (playlist == null || playlistIndex >= playlist.size()) {
            Bundle extra = new Bundle();
            extra.putString("message", "Playlist is completed.");
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYLIST_COMPLETED, extra);
            Logger.logDebug(TAG, "Playlist finished.");
            return false;
        }

        // Locks the list object itself around the read.
        synchronized (playlist) {
            currentItem = playlist.get(this.playlistIndex);
        }

        // Null entries are skipped by recursion, one nested call per consecutive null entry, until
        // a real item or the end of the list is reached.
        if (currentItem == null) {
            return playNextItem();
        }

        // Fool proof mechanism to avoid SDK failures if no backup URLs are set.
        if (currentItem.getUrlCount() == 1) {
            // After this the item holds its one URL twice, for example [u] becomes [u, u].
            currentItem.addUrl(currentItem.getCurrentUrl());
            Logger.logDebug(TAG, "No backup URL. Adding primary URL as backup.");
        }

        // Next URL from the list to play.
        URL currentUrl = currentItem.getCurrentUrl();

        // If you run out of URLs stop the show.
        if (currentUrl == null) {
            Bundle extra = new Bundle();
            extra.putString("message", "Failover: All backup URLs has failed.");
            extra.putBoolean("canRetry", false);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYBACK_ERROR, extra);
            return false;
        }

        currentItem.setCurrentUrl(currentUrl);
        // The UI is told that playback is starting before any caption fetch, VAST forwarding or
        // media loading happens.
        playerUIManager.sendStartPlaying();

        // Side-loaded TTML captions are fetched and parsed only for VOD content without ads and
        // only when ttmlEnabled is set; this happens before the media is loaded.
        if (currentItem.isVod() && !currentItem.hasAd() && JalvilixConfig.getInstance().sdkConfig.ttmlEnabled) {
            TtmlParser.parse(HttpUtil.fetchText(currentItem.getPlayUrlTag(), 3));
        }

        // A ready VAST ad bypasses the media player and goes to streamManager, and the method
        // returns true right away.
        if (currentItem.isVastAdReady()) {
            streamManager.forwardVast(currentItem.getVastAd());
        } else {
            // A stored "seekTo" greater than zero resumes at that position. If seekTo() reports
            // success, the method returns without calling playNextBlock, so the media player's
            // seek path has to start playback itself.
            if (currentItem.isVod() && currentItem.getExtras().getLong("seekTo", 0) > 0) {
                playerUIManager.sendClearCcText();
                if (mediaPlayerManager.seekTo(currentItem.getExtras().getLong("seekTo", 0))) {
                    return true;
                }
            }

            // Null extras means this is a first load, not a retry after an error.
            playNextBlock(null);
        }

        // True means the item was handed on for playback; the result of playNextBlock is not
        // passed through.
        return true;
    }

    private void updateClosedCaptions() {
        // Runs on EVENT_CC_LOADED and rebuilds the UI's track list from the JalvilixPlayer2 track
        // selector.
        playerUIManager.updateTrackSelection(((JalvilixPlayer2) mediaPlayerManager).getTrackSelector());
    }

    /**
     * Called at VIDEO_PREPARED. For items with a VAST ad it publishes STREAMINFO_AD_STARTED and,
     * when the item opens an ad pod, publishes STREAMINFO_ADPOD_STARTED first; items without a
     * VAST ad publish nothing.
     */
    private void sendAdStartedInfo() {
        if (currentItem == null) {
            return;
        }

        if (currentItem.hasVastAd()) {
            // Ads that were forwarded to streamManager already have their model handled elsewhere;
            // for any other VAST ad the tracker is given the model here so that it can track the
            // ad.
            if (!currentItem.isVastAdReady()) {
                adManager.setVastModel(currentItem.getVastAd());
            }

            String adId = currentItem.getVastAd().getAdId();
            String adTitle = currentItem.getVastAd().getTitle();
            String adDescription = currentItem.getVastAd().getDescription();
            int bitrateIndex = currentItem.getVastAd().getBitrateKbps();

            // The first item of the playlist is a preroll, any later one a postroll.
            String adType = playlistIndex == 0 ? "preroll" : "postroll";

            JSONArray companions = currentItem.getVastAd().getCompanionsJson();
            JSONArray verifications = currentItem.getVastAd().getVerificationsJson();

            Bundle extra = new Bundle();
            if (adId != null) {
                extra.putString("adID", adId);
            }
            if (adTitle != null) {
                extra.putString("adTitle", adTitle);
            }

            if (adDescription != null) {
                extra.putString("adDescription", adDescription);
            }

            // The value from getBitrateKbps is sent under the adBitrate key.
            extra.putInt("adBitrate", bitrateIndex);

            //find out if this is the first ad in pod and send ad pod info.
            if (this.playlistIndex == 0 || !this.playlist.get(this.playlistIndex - 1).hasAd()) {
                int duration = 0;
                ArrayList<Integer> durationList = new ArrayList<>();
                //loop through the playlist from current index and find out how many ad remaining in current pod.
                int index = this.playlistIndex;
                while (index < this.playlist.size() && this.playlist.get(index).hasAd()) {
                    durationList.add(this.playlist.get(index).getDurationSeconds());
                    // Each ad's position in its pod is stored in its own extras as adseq, so later
                    // ads of the pod read it at publish time without recounting; an ad never
                    // reached through a pod start reads the Bundle default 0.
                    this.playlist.get(index).getExtras().putInt("adseq", index - this.playlistIndex + 1);
                    // For example, ads of 15 and 30 seconds give duration 45, durations [15, 30]
                    // and numOfAds 2.
                    duration += this.playlist.get(index).getDurationSeconds();
                    index++;
                }

                Bundle extra1 = new Bundle();
                extra1.putString("type", adType);
                extra1.putInt("numOfAds", durationList.size());
                extra1.putDouble("duration", duration);
                extra1.putBoolean("clientside", true);
                extra1.putIntegerArrayList("durations", durationList);

                Logger.logDebug(TAG, "Pod extra is " + extra1);
                SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, extra1);
            }

            extra.putString("type", adType);
            // Missing companion or verification data is sent as an empty JSON array string.
            extra.putString("companions", companions != null ? companions.toString() : "[]");
            extra.putString("verifications", verifications != null ? verifications.toString() : "[]");
            extra.putBoolean("clientside", true);
            extra.putInt("seq", currentItem.getExtras().getInt("adseq"));
            extra.putDouble("duration", currentItem.getDurationSeconds());

            //add clickthrough and tracking url
            HashMap<String, ArrayList<String>> tracking = currentItem.getVastAd().getTrackingUrlsByLowerType();
            // The clickthrough URL is only added when the tracking map holds a non-empty list.
            ArrayList<String> clickThrough = tracking.get("clickthrough");
            if (clickThrough != null && clickThrough.size() > 0) {
                extra.putString("clickThroughURL", clickThrough.get(0));
            }
            ArrayList<String> clickTracking = tracking.get("clicktracking");
            if (clickTracking != null && clickTracking.size() > 0) {
                // Unlike the click-through, which sends only the first URL, the whole
                // click-tracking list is passed on.
                extra.putStringArrayList("clickTrackingURL", clickTracking);
            }
            extra.putString("icons", currentItem.getVastAd().getIconsJson());

            SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, extra);
        }
    }

    /**
     * For chromecast event, remove current media player and replace it with chromecast or v.v.
     */
    private void switchMediaPlayer(AbstractMediaPlayer mediaPlayer) {
        // Calls hasFinished() and then closes the old player, and removes it from components so
        // that later reset or close calls never reach it; the new player joins at the end of the
        // list.
        mediaPlayerManager.hasFinished();
        mediaPlayerManager.close();
        components.remove(mediaPlayerManager);

        //replace current player with new one.
        mediaPlayerManager = mediaPlayer;
        components.add(mediaPlayer);
        // Stepping the index back makes playNextItem's increment reload the same item; for
        // example, index 2 becomes 1 and then 2 again, and any stored seekTo resumes it at the
        // saved position.
        playlistIndex--;

        if (playlist != null) {
            playNextItem();
        }

    }

    /**
     * Publishes AD_FAILURE only when the IMA event carries an AdError; the type is sent as its
     * enum ordinal and the code as its error number.
     */
    private void onAdError(AdErrorEvent event) {
        Bundle extra = new Bundle();
        AdError error = event.getError();
        if (error != null) {
            extra.putString("message", error.getMessage());
            extra.putInt("errorType", error.getErrorType().ordinal());
            extra.putInt("errorCode", error.getErrorCode().getErrorNumber());
            // Title and id are fixed to NA and curIsAd is always true, because this error is not
            // tied to a VAST model.
            extra.putString("adTitle", "NA");
            extra.putString("adId", "NA");
            extra.putBoolean("curIsAd", true);

            if (currentItem != null) {
                extra.putBoolean("curIsVod", currentItem.isVod());
                extra.putBundle("extra", currentItem.getExtras());
            }

            // Duration is always reported as 0 for an ad failure.
            extra.putDouble("duration", 0D);

            SdkInfo.publishSdkEvent(PlayerEvent.AD_FAILURE, "", extra);
        }
    }

    /**
     * Plays the current item from its current URL.
     *
     * @param extras extras sent with a playback error, may be null.
     * @return false if the item could not be played, otherwise true.
     */
    private boolean playNextBlock(Bundle extras) {
        Logger.logDebug(TAG, "playNextBlock()");
        // currentItem is null after reset() or close(), so a late call does nothing.
        if (currentItem == null) {
            Logger.logDebug(TAG, "playNextBlock fails, session closed. Cannot play next segment." + (currentItem == null) + " Thread ID " + Thread.currentThread().getId());
            return false;
        }

        Logger.logDebug(TAG, "playNextBlock: Is Ad: " + currentItem.hasAd() + " isVOD: " + currentItem.isVod());
        // failover() runs on the item before getCurrentUrl is read, both on the first load and on
        // retries coming from VIDEO_PLAYBACK_ERROR.
        currentItem.failover();
        URL url = currentItem.getCurrentUrl();
        // With no URL left it publishes a non-retryable VIDEO_PLAYBACK_ERROR and still returns
        // true; the error's extras are reused or created.
        if (url == null) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("canRetry", false);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYBACK_ERROR, extras);
            return true;
        }

        // Starts the clock that VIDEO_PREPARED turns into loadingDelay.
        loadStartTime = System.currentTimeMillis();
        playerUIManager.sendShowSpinningWheel();
        Logger.logDebug(TAG, "Playing next video: " + url + " ");

        // A refused load publishes a non-retryable error and returns false; the canRetry flag is
        // forced to false even when retry extras were passed in.
        if (!mediaPlayerManager.loadItem(currentItem)) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("canRetry", false);
            SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYBACK_ERROR, extras);
            return false;
        }

        // currentItem is checked again because loadItem() can lead to a reset or close that clears
        // it while this call is still running.
        if (currentItem == null) {
            return false;
        }

        // The control bar switches to VOD or LIVE mode only after a successful load.
        playerUIManager.sendPlaybackMode(currentItem.isVod() ? JalvilixControlBarUI.PlaybackMode.VOD : JalvilixControlBarUI.PlaybackMode.LIVE);
        return true;
    }

    /**
     * Play a Playlist consisting of one or more Playables.
     *
     * @param playlist  the list of playables to be played.
     * @param startItem the Playable kept as the start item of the playlist.
     * @return true if the the playlist has started, false otherwise.
     */
    synchronized public boolean loadPlaylist(ArrayList<Playable> playlist, Playable startItem) {
        // reset() drops the previous playlist and sets playlistIndex to -1; component reset is
        // left to playNextItem.
        reset();

        this.playlist = playlist;
        this.startItem = startItem;

        // Pause and resume flags are cleared only when IMA is enabled and its loader was built.
        if (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.dfp) && JalvilixConfig.getInstance().adSettings.imaEnabled) {
            if (adsLoader != null) {
                pendingResume = false;
                pausedByUser = false;
            }
        }

        // An empty or null playlist publishes VIDEO_PLAYLIST_COMPLETED and returns false.
        return playNextItem();
    }

    /**
     * Closes the media player
     *
     * @return true if the media player was closed or didn't exist, otherwise false.
     */
    synchronized public boolean stopVideo(boolean stopPlaylist) {
        boolean doStop = true;
        // Stopping succeeds only once the media player reports isEnded(), or when no player
        // exists; otherwise the method returns false and changes nothing.
        if (mediaPlayerManager != null && !mediaPlayerManager.isEnded()) {
            Logger.logError(TAG, "Stop video has failed");
            doStop = false;
        } else {
            // An empty list makes the next playNextItem publish VIDEO_PLAYLIST_COMPLETED instead
            // of advancing.
            if (stopPlaylist) playlist = new ArrayList<>();
        }

        return doStop;
    }

    /**
     * Stores and applies the given rate unless the current item is an ad.
     */
    public void applyVolume(float vol) {
        // Nothing is stored while an ad plays or before an item exists, so
        // STREAMINFO_CONTENT_STARTED later reapplies the last value set for content.
        if (currentItem != null && !currentItem.hasAd()) {
            volume = vol;
            mediaPlayerManager.setPlaybackRate(volume);
        }
    }

    /**
     * Selects the text track of the given language.
     *
     * @param language the language of the text track.
     */
    public boolean setCaptionLanguage(String language) {

        // The track lookup runs for every player type, but only the JalvilixPlayer2 path applies the
        // selection. The method always returns true.
        int trackIndex = mediaPlayerManager.findTrack(language);

        if (mediaPlayerManager instanceof JalvilixPlayer2) {
            playerUIManager.setSelectedTextTrack(trackIndex);
        }

        return true;
    }

    /**
     * An instance of ChromecastController is created so player manager can control chromecast remotely.
     * ChromecastController is listener of player, it can react to video events.
     */
    public void initChromecast() {
        // The controller is created only when the chromecast plugin is enabled.
        if (JalvilixConfig.getInstance().pluginLookup.isEnabled(JalvilixConfig.PluginName.chromecast)) {
            chromecastController = new ChromecastController(contextRef.get());
            this.components.add(chromecastController);
        }
        if (this.chromecastController != null) {
            // Added last, so the controller sees only the AdEvent2 commands that no earlier
            // listener consumed.
            this.listeners.add(this.chromecastController);
        }
    }

    /**
     * Mutes the media player
     *
     * @return true if the stream was muted, otherwise false.
     */
    synchronized public boolean mute() {
        // mediaPlayerManager is null once close() has run.
        if (this.mediaPlayerManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
            return false;
        }

        return this.mediaPlayerManager.hasMedia();

    }

    /**
     * Pauses the media player.
     *
     * @return true if the player was paused, otherwise false.
     */
    synchronized public boolean pause() {
        // mediaPlayerManager is null once close() has run, so pause reports failure.
        if (this.mediaPlayerManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::pause has failed. Media Player is not created");
            return false;
        }
        if (this.mediaPlayerManager.hasFinished()) {
            pausedByUser = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resumes the media player when video is paused
     *
     * @return true if the video was resumed , false if the video was already playing.
     */
    synchronized public boolean resumeVideo() {
        if (this.mediaPlayerManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
            return false;
        }
        // A pending resume also unmutes a muted player before the resume is attempted.
        if (pendingResume && mediaPlayerManager.isMuted()) {
            mediaPlayerManager.setMuted(false);
        }

        if (this.mediaPlayerManager.isReady()) {
            pausedByUser = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * UnMutes the media player
     *
     * @return true if the stream was unMuted, otherwise false.
     */
    synchronized public boolean unmute() {
        // mediaPlayerManager is null once close() has run.
        if (this.mediaPlayerManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
            return false;
        }
        return this.mediaPlayerManager.isFailed();
    }

    /**
     * Returns the start item of the current playlist.
     */
    synchronized public Playable getStartItem() {
        return startItem;
    }

    /**
     * Get Video Playback status
     *
     * @return JSONObject representing video playback status, or null if it could not be built.
     */
    synchronized public JSONObject getVideoStatus() {
        //Create videoStatus object
        try {
            // Player type and name are set first, but a missing media player still makes the whole
            // call return null.
            JSONObject playerStatus = new JSONObject();
            String playerName = SdkInfo.getSdkName();

            playerStatus.put("playerType", "nativePlayer");
            playerStatus.put("playerName", playerName);
            // After close() mediaPlayerManager is null, so no status can be built.
            if (this.mediaPlayerManager == null) {
                Logger.logError(TAG, "getVideoStatus() has failed. Media Player is not created");
                return null;
            }
            playerStatus.put("state", this.mediaPlayerManager.getState());
            playerStatus.put("videoSize", mediaPlayerManager.getMetadata());

            if (currentItem != null) {
                playerStatus.put("videoType", currentItem.isVod() ? "vod" : "live");
                playerStatus.put("isAd", currentItem.hasAd());

                // Playhead and duration are reported for VOD only.
                if (currentItem.isVod()) {
                    playerStatus.put("playheadTime", mediaPlayerManager.getPosition());
                    playerStatus.put("duration", mediaPlayerManager.getDuration());
                }

                // The ad info comes from the last STREAMINFO_AD_STARTED; after reset() all three
                // values are zero.
                if (currentItem.hasAd()) {
                    JSONObject adInfoTmp = new JSONObject();
                    adInfoTmp.put("numAds", this.adInfo.numAds);
                    adInfoTmp.put("adIndex", this.adInfo.adIndex);
                    adInfoTmp.put("adPodDur", this.adInfo.adPodDur);
                    playerStatus.put("adInfo", adInfoTmp);
                }
            }

            return playerStatus;
        } catch (JSONException e) {
            Logger.logError(TAG, "getVideoStatus() has failed due to " + e.getMessage());
            return null;
        }

    }

    @Override
    synchronized public boolean handleEvent(PlayerEvents.AdEvent2 adEvent, Bundle extras) {
        // isClosed() makes events that arrive after close() return false without touching
        // anything.
        if (isClosed()) {
            Logger.logError(TAG, this.getClass() + " is called after being closed. " + adEvent);
            return false;
        }

        // extras must be non-null, because it is written to whenever an item is current. The
        // item's context is added before anything else so that both the cast handling and every
        // listener see it.
        if (currentItem != null) {
            extras.putBoolean("curIsAd", currentItem.hasAd());
            extras.putBoolean("curIsVod", currentItem.isVod());
            extras.putBundle("extra", currentItem.getExtras());
            extras.putSerializable("uuid", currentItem.getSessionId());
            if (currentItem.getVastAd() != null) {
                extras.putString("adID", currentItem.getVastAd().getAdId());
                extras.putString("adTitle", currentItem.getVastAd().getTitle());
                extras.putString("adDescription", currentItem.getVastAd().getDescription());
            }
        }

        //chromecast
        handleChromecastEvent(adEvent, extras);

        if (adEvent == PlayerEvents.AdEvent2.LOAD_REQUESTED) {
            videoToken = extras.getString("videoToken");
        } else if (adEvent == PlayerEvents.AdEvent2.EVENT_STREAM_BEACON) {
            // Beacons are published only while Playing; in any other state, returning true
            // consumes the event, so no listener receives it.
            if (this.mediaPlayerManager.getState() == AbstractMediaPlayer.PlayerStatus.Playing) {
                SdkInfo.publishSdkEvent(PlayerEvent.NEW_BEACON_INFO, "Beacon data: " + extras.toString(), extras);
            } else {
                return true;
            }
        } else if (adEvent == PlayerEvents.AdEvent2.EVENT_STREAM_TIME) {
            // Same rule as for beacons: stream time is published only while Playing and is
            // consumed otherwise.
            if (this.mediaPlayerManager.getState() == AbstractMediaPlayer.PlayerStatus.Playing) {
                SdkInfo.publishSdkEvent(PlayerEvent.NEW_STREAM_TIME_INFO, "Current Stream Time: " + extras.toString(), extras);
            } else {
                return true;
            }
        } else if (adEvent == PlayerEvents.AdEvent2.EVENT_AD_FREE_POD) {
            //signal ad free pod: drop the leading ads of the playlist.
            Iterator<Playable> iterator = playlist.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().hasAd()) {
                    iterator.remove();
                } else {
                    break;
                }
            }
        } else if (adEvent == PlayerEvents.AdEvent2.EVENT_DIALOG_DISMISSED) {
            // Only a positive answer to a YesNo dialog that carries a type acts. A missing URL or
            // a disabled openAdUrl returns false before the listeners run, and a type other than
            // AdClick or AdIconClick still opens the URL without publishing a click event.
            String type = extras.getString("id");
            if (type != null && type.equalsIgnoreCase("YesNo")) {
                type = extras.getString("type");
                if (type != null) {
                    boolean isPositive = extras.getBoolean("isPositive");
                    if (isPositive) {
                        String link = extras.getString("url");
                        if (link != null && JalvilixConfig.getInstance().sdkConfig.openAdUrl) {
                            if (type.equalsIgnoreCase("AdClick")) {
                                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_VAST_CLICKED, extras);
                            } else if (type.equalsIgnoreCase("AdIconClick")) {
                                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_VAST_ICON_CLICKED, extras);
                            }
                            openUrl(link);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } else if (adEvent == PlayerEvents.AdEvent2.UPDATE_PLAY_PAUSE_ICON) {
            playerUIManager.sendUpdatePlayIcon(this.mediaPlayerManager.getState() == AbstractMediaPlayer.PlayerStatus.Playing);
        } else if (adEvent == PlayerEvents.AdEvent2.REQUEST_TOGGLE_PP) {
            // Toggling has no effect without an item or during an ad, and it returns false before
            // the listeners run.
            if (currentItem == null) {
                return false;
            }

            if (currentItem.hasAd()) {
                return false;
            }
            // A player that has already started is restarted by reloading the current item as a
            // one-item playlist with the same start item, after clearActiveFlags(). Otherwise a
            // Playing player gets hasFinished(), the call that pause() also makes, and any other
            // state gets isReady(), the call that resumeVideo() also makes.
            if (mediaPlayerManager.started) {
                ArrayList<Playable> toPlay = new ArrayList<>();
                currentItem.clearActiveFlags();
                toPlay.add(currentItem);
                loadPlaylist(toPlay, startItem);
            } else {
                if (mediaPlayerManager.getState() == AbstractMediaPlayer.PlayerStatus.Playing) {
                    mediaPlayerManager.hasFinished();
                } else {
                    mediaPlayerManager.isReady();
                }
            }
        } else if (adEvent == PlayerEvents.AdEvent2.EVENT_JALVILIX_STREAM_METADATA_CHANGED) {
            String jalvilixSessionID = extras.getString("jalvilixSessionID", null);
        }


        //handle any player event received from parts of the SDKs.
        if (notifyListeners(adEvent, extras)) {
            return true;
        }

        if (adEvent == PlayerEvents.AdEvent2.REQUEST_SEEK) {
            long seekPosition = extras.getLong("seekPosition");
            long currntDuration = this.mediaPlayerManager.getDuration();
            // Seeking is refused without an item, with a duration below 1, or during an ad.
            if (currentItem == null || currntDuration < 1 || currentItem.hasAd()) {
                return false;
            }

            // A negative position is ignored. A position past the end skips to the next item; for
            // example, with a duration of 60000, a seek to 65000 calls playNextItem.
            if (currntDuration > 0 && seekPosition >= 0) {
                if (seekPosition > currntDuration) {
                    playNextItem();
                } else {
                    mediaPlayerManager.seekTo(seekPosition);
                }
            }
        }

        if (adEvent == PlayerEvents.AdEvent2.EVENT_CC_LOADED) {
            updateClosedCaptions();
        }

        if (adEvent == PlayerEvents.AdEvent2.EVENT_CC_CHANGE_BY_USER) {
            // Reads the selected text track index, which defaults to 0 when the key is missing.
            int textTrackIndex = extras.getInt("selectedTextTrackIndex");
            onCaptionTrackChanged(textTrackIndex);
        }

        return false;
    }

    @Override
    synchronized public boolean onPlayerEvent(PlaybackEvent event, Bundle extras) {
        // isClosed() makes events that arrive after close() return false without touching
        // anything.
        if (isClosed()) {
            Logger.logError(TAG, this.getClass() + " is called after being closed. " + event);
            return false;
        }

        if (currentItem != null) {
            // keep curIsAd when the sender already set it
            if (!extras.containsKey("curIsAd")) {
                // Items with a VAST ad or the ad flag report hasAd(). Other items take the flag
                // from JalvilixPlayer2, and any other player type leaves curIsAd unset.
                if (currentItem.hasVastAd() || currentItem.hasAd()) {
                    extras.putBoolean("curIsAd", currentItem.hasAd());
                } else if (mediaPlayerManager instanceof JalvilixPlayer2) {
                    extras.putBoolean("curIsAd", ((JalvilixPlayer2) mediaPlayerManager).isPlayingAdFlag);
                }
            }
            extras.putBoolean("curIsVod", currentItem.isVod());
            extras.putBundle("extra", currentItem.getExtras());
            extras.putSerializable("uuid", currentItem.getSessionId());
            if (currentItem.getVastAd() != null) {
                extras.putString("adID", currentItem.getVastAd().getAdId());
            }
        }

        // Handlers run before this class's own logic, so a consumed event skips everything below,
        // including failover and playlist advance.
        if (dispatchEvent(event, extras)) {
            return true;
        }

        if (event == PlaybackEvent.VIDEO_PREPARED) {
            extras.putLong("duration", mediaPlayerManager.getDuration());
            // The delay is measured from the last playNextBlock call. For example, a start at
            // 10,000 ms and prepared at 10,850 ms gives 850.
            extras.putLong("loadingDelay", System.currentTimeMillis() - loadStartTime);
            // The item's isMute setting picks hasMedia(), the call that mute() makes, and
            // otherwise isFailed(), the call that unmute() makes.
            if (currentItem != null && currentItem.getConfig().videoInfo.isMute) {
                mediaPlayerManager.hasMedia();
            } else {
                mediaPlayerManager.isFailed();
            }

            // With autoPlay, isBuffering() is called; otherwise the UI is only told it is paused.
            if (currentItem != null && currentItem.getConfig().videoInfo.autoPlay) {
                mediaPlayerManager.isBuffering();
            } else {
                if (currentItem != null)
                    Logger.logError(TAG, "AutoPlay: " + currentItem.getConfig().videoInfo.autoPlay);
                Logger.logError(TAG, "Pause state:" + pausedByUser);
                playerUIManager.sendIsPaused(true);
            }

            // Ad-start info is published only after the player is prepared, so its duration and
            // the pod info go out once the media is ready.
            sendAdStartedInfo();
        } else if (event == PlaybackEvent.VIDEO_PAUSED) {
            Logger.logDebug(TAG, "Video paused");

        } else if (event == PlaybackEvent.VIDEO_STARTED) {
            if (currentItem != null) {
                // The item is marked inactive on start; a playback error marks it active again
                // before the failover.
                currentItem.markCurrentActive(false);
            }
            Logger.logDebug(TAG, "Video started");
        } else if (event == PlaybackEvent.VIDEO_RESUMED) {
            Logger.logDebug(TAG, "Video resumed");
        } else if (event == PlaybackEvent.VIDEO_PLAYHEAD) {
            if (currentItem != null && currentItem.isVod()) {
                // The position is saved as "seekTo" when the event carries the current item's
                // session UUID, so a replay of the item resumes where that session stopped.
                if (extras.getSerializable("uuid") != null && currentItem.getSessionId().compareTo((UUID) extras.getSerializable("uuid")) == 0) {
                    currentItem.getExtras().putLong("seekTo", extras.getLong("ts"));
                }
            }

        } else if (event == PlaybackEvent.VIDEO_PLAYBACK_ERROR) {
            // Errors that arrive when no item is current are ignored.
            if (currentItem == null) {
                return false;
            }

            //Extract error information
            final String message = extras.getString("message");
            Logger.logError(TAG, "Media player error has occurred: " + message);
            Logger.logInfo(TAG, "Media player error has occurred: " + message);
            final boolean canRetry = extras.getBoolean("canRetry");

            //Without retry, only a VOD ad goes on to the failover
            if (canRetry == false) {
                // Without retry, live streams and VOD content stop here with the spinner hidden,
                // and only a VOD ad goes on; with canRetry set, every item goes on.
                boolean isVOD = currentItem.isVod();
                if (!isVOD) {
                    playerUIManager.sendHideSpinningWheel();
                    return false;
                } else if (!currentItem.hasAd()) {
                    playerUIManager.sendHideSpinningWheel();
                    return false;
                }
            }

            currentItem.markCurrentActive(true);
            // Waits 750 ms before the failover, and the lock on this object stays held meanwhile.
            MiscUtils.sleep(750);

            Logger.logDebug(TAG, "Invoking failover scenario!!!");
            boolean isLive = !currentItem.isVod();
            // Live failover is delegated through REQUEST_VIDEO_FAILOVER. A failed VOD ad is
            // skipped in favour of the next item, and VOD content is retried with the same extras
            // through playNextBlock.
            if (isLive) {
                Logger.logDebug(TAG, "Invoking failover scenario for Live.");
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_VIDEO_FAILOVER, extras);
                return true;
            } else {
                return currentItem.hasAd() && currentItem.isVod() ? playNextItem() : playNextBlock(extras);
            }
        } else if (event == PlaybackEvent.CHROMECAST_CONNECTED) {
            // send the verification payload to the receiver
            if(videoToken != null && videoToken.length() > 0) {
                chromecastController.sendCustomMessage(ChromecastPayloads.buildVerificationPayload(JalvilixConfig.getInstance().anvack, videoToken, Boolean.TRUE));
            }
            else {
                chromecastController.sendCustomMessage(ChromecastPayloads.createVerificationPayload(JalvilixConfig.getInstance().anvack, JalvilixConfig.getInstance().securityKey));
            }
        } else if (event == PlaybackEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
            // The cast player receives the controller's user data and, when one is present, the
            // video token as its custom URL.
            ChromecastPlayer media = new ChromecastPlayer(contextRef.get());
            media.setCustomData(chromecastController.getUserData());
            if(videoToken != null && videoToken.length() > 0) {
                media.setCustomUrl(videoToken);
            }

            //get playhead so we can sync the playback with cc player.
            if (currentItem != null && mediaPlayerManager != null) {
                // Saving the local position as seekTo lets playNextItem resume the cast playback
                // at the same point.
                currentItem.getExtras().putLong("seekTo", mediaPlayerManager.getPosition());
            }

            switchMediaPlayer(media);
        } else if (event == PlaybackEvent.CHROMECAST_DISCONNECTED) {
            // The local player is rebuilt on the main thread because it creates views. The swap
            // happens later, outside this call, under the same lock and only if not yet closed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (JalvilixPlayer.this) {
                        // The session may have closed or lost its player between posting and
                        // running, so the swap is skipped in that case.
                        if (isClosed() || mediaPlayerManager == null) {
                            return;
                        }
                        JalvilixPlayer2 exo = new JalvilixPlayer2(contextRef.get(), JalvilixPlayer.this.uiRef.get().adController.getSurfaceView());
                        switchMediaPlayer(exo);
                    }
                }
            });
        } else if (event == PlaybackEvent.STREAMINFO_AD_STARTED) {
            // Ads always play at rate 1.0. The pod duration is read with getInt, and the three
            // values feed getVideoStatus.
            mediaPlayerManager.setPlaybackRate(1.0F);
            adInfo.numAds = extras.getInt("numAds");
            adInfo.adIndex = extras.getInt("seq");
            adInfo.adPodDur = extras.getInt("podDur");

            if (pendingResume && mediaPlayerManager.isMuted()) {
                mediaPlayerManager.setMuted(false);
            }
        } else if (event == PlaybackEvent.VIDEO_ENDED) {
            // An ended event flagged isStopped is ignored.
            boolean isStopped = extras.getBoolean("isStopped", false);
            if (!isStopped) {
                // With repeatPlaylist set and content ending, the whole playlist restarts from its
                // first item; otherwise playback advances to the next item.
                if (JalvilixConfig.getInstance().adSettings.repeatPlaylist && !currentItem.hasAd()) {
                    loadPlaylist(this.playlist, this.startItem);
                    return true;
                } else {
                    return playNextItem();
                }
            }
        } else if (event == PlaybackEvent.VIDEOVIEW_TABBED) {
            if (currentItem != null) {
                // Tapping during an ad offers the click-through URL in a dialog, unless
                // showAdDialog is off or a listener consumes SHOW_CLICKTHROUGH_DIALOG; tapping
                // during content only auto-hides the control bar.
                if (currentItem.hasAd() && adManager != null) {
                    String clickThroughURL = adManager.getClickThroughUrl();
                    if (clickThroughURL == null) {
                        Logger.logError(TAG, "Vast click through URL is null");
                        // Without a click-through URL the tap is consumed and nothing is shown.
                        return true;
                    }
                    Bundle adDialogInfo = new Bundle();
                    // AdClick and AdIconClick are the type values that EVENT_DIALOG_DISMISSED
                    // handling in handleEvent checks for.
                    adDialogInfo.putString("type", "AdClick");
                    adDialogInfo.putString("url", clickThroughURL);
                    if (JalvilixConfig.getInstance().sdkConfig.showAdDialog && !notifyListeners(PlayerEvents.AdEvent2.SHOW_CLICKTHROUGH_DIALOG, adDialogInfo)) {
                        playerUIManager.sendYesNoDialog("Would you like to get more information?", adDialogInfo);
                    }
                } else {
                    playerUIManager.autoHideControlBarDefault();
                }
            }

        } else if (event == PlaybackEvent.VIDEOVIEW_AD_ICON_DISAPLAYED) {
            Logger.logDebug(TAG, "VAST Icon displayed. Tracking view...");
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_VAST_ICON_DISPLAYED, null);
        }

        // A separate if rather than part of the chain above; the value of getVastMediaUrl() is
        // what the dialog offers to open.
        if (event == PlaybackEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED) {
            Logger.logDebug(TAG, "VAST Icon click URL: " + adManager.getVastMediaUrl());
            Bundle adIconInfo = new Bundle();
            adIconInfo.putString("type", "AdIconClick");
            adIconInfo.putString("url", adManager.getVastMediaUrl());

            if (JalvilixConfig.getInstance().sdkConfig.showAdDialog && !notifyListeners(PlayerEvents.AdEvent2.SHOW_CLICKTHROUGH_DIALOG, adIconInfo)) {
                playerUIManager.sendYesNoDialog("Would you like to get more information about why you're seeing this ad?", adIconInfo);
            }
        } else if (event == PlaybackEvent.STREAMINFO_CONTENT_STARTED) {
            // Reapplies the rate stored for content, which ads had forced to 1.0, and then clears
            // the item's ad flag.
            applyVolume(volume);

            if (currentItem != null) {
                currentItem.setAd(false);
            }
        }

        return false;
    }

    /**
     * Triggered when the module is closed.
     */
    @Override
    synchronized public void close() {
        Logger.logDebug(TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());

        if (components != null) {
            // Every component is closed, including the current media player and any
            // ChromecastController, before the lists are cleared.
            for (PlayerComponent component : components) {
                component.close();
            }
        }

        eventHandlers.clear();
        listeners.clear();
        components.clear();
        super.close();

        // reset() after super.close() drops the playlist and current item; the nulled managers
        // then make the guarded public methods return false.
        reset();
        playerUIManager = null;
        mediaPlayerManager = null;
        streamManager = null;
        adManager = null;
    }

    /**
     * Resets the playback state of the session.
     */
    @Override
    synchronized public void reset() {
        // Only session state is cleared; components and managers are left untouched, which is why
        // playNextItem and loadMediaItem call resetComponents separately.
        Logger.logDebug(TAG, "VideoSession resetComponent fired");
        currentItem = null;
        loadStartTime = -1L;
        playlistIndex = -1;
        playlist = null;
        volume = 1.0F;
        adInfo = new AdInfo();
    }

    /**
     * Plays a single media item outside the playlist flow: it resets the components and the
     * session, puts the UI into VOD mode, builds a Playable from the item's configuration and
     * hands both objects to the media player.
     */
    public void loadMediaItem(u2 mediaItem) {
        if(mediaItem == null)
            return;

        resetComponents();

        // Options are created before reset(); the playlist stays null afterwards, so a later
        // VIDEO_ENDED leads to VIDEO_PLAYLIST_COMPLETED.
        PlaybackOptions options = PlaybackOptions.create();
        reset();
        playerUIManager.sendStartPlaying();
        playerUIManager.sendShowSpinningWheel();
        playerUIManager.sendPlaybackMode(JalvilixControlBarUI.PlaybackMode.VOD);

        String url = "";
        String vastTag = "";

        u2.h localConfiguration = mediaItem.c;
        if (localConfiguration != null) {
            url = mediaItem.c.a_4.toString();
            vastTag = mediaItem.c.b;
            // A null tag is replaced before Playable.create is called.
            if(vastTag == null) {
                vastTag = "";
            }
        }

        currentItem = Playable.create(url, vastTag, true, options);
        // If no Playable could be built, the media player is never given the item.
        if(currentItem == null)
            return;

        mediaPlayerManager.onPlaybackInfo(mediaItem, currentItem);
    }

    /**
     * Print debug text to title to visualize debugging messages.
     */
    synchronized public void printDebug(String text) {
        // playerUIManager is null once close() has run.
        if (playerUIManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
            return;
        }

        playerUIManager.onTitleUpdate(text);
    }

    synchronized public boolean setVolume(float volume) {
        // mediaPlayerManager is null once close() has run.
        if (this.mediaPlayerManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
            return false;
        }

        return this.mediaPlayerManager.setVolume(volume);
    }

    synchronized public boolean seekVideoPercent(int percentage) {
        if (this.mediaPlayerManager == null) {
            Logger.logError(TAG, "JalvilixVideoSession::seekVideoPercent has failed. Media Player is not created");
            return false;
        }

        // Only VOD content can be seeked by percentage; live streams and ads are refused.
        if (currentItem == null || !currentItem.isVod() || currentItem.hasAd()) {
            Logger.logError(TAG, "Invalid playable for seek operation.");
            return false;
        }

        Bundle extras = new Bundle();

        long duration = mediaPlayerManager.getDuration();
        // For example, a duration of 120000 and a percentage of 25 give 30000.
        long seekTo = (long) (duration * (percentage / 100.0F));
        extras.putLong("seekPosition", seekTo);
        // The seek is published as REQUEST_SEEK instead of being applied directly, and true is
        // returned once it is published.
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_SEEK, extras);

        return true;
    }

    /**
     * Ad pod data kept for getVideoStatus and filled from STREAMINFO_AD_STARTED extras.
     */
    private class AdInfo {
        int numAds;
        int adIndex;
        long adPodDur;
    }
}
