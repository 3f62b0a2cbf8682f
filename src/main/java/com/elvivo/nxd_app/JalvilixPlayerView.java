/*
 * Hosts a native video player inside a Flutter view and plays ad breaks around it. One ad player
 * runs before the main video, and mainPlayer, which is bound to the post-roll view, runs after it.
 * Both ad views sit stacked over the SDK player view in one shared layout. Dart drives the view
 * through its method channel with calls such as load, play, pause and seek, and SDK and ad
 * callbacks go back as named events on the same channel. Flags such as adsSkipped, postRollActive
 * and the started/completed pairs decide whether play and pause reach the pre-roll player, the SDK
 * session or mainPlayer. The expected order is load, then play; the pre-roll's LOADED event opens
 * the SDK session, and the end of the main playlist starts the post-roll.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.EventListener;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixException;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.PlaybackOptions;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.PlayerEventListener;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.VideoType;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.android.exoplayer2.j2;
import com.google.android.exoplayer2.source.c1;
import com.google.android.exoplayer2.ui.r;
import com.google.android.exoplayer2.upstream.x;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixPlayerView implements PlatformView, MethodChannel.MethodCallHandler, PlayerEventListener, EventListener, PlatformViewCallbacks {

  private final r preRollView;
  private final r postRollView;
  private final RelativeLayout rootLayout;
  /**
   * Passed to loadVideo when the first pre-roll ad has loaded, so it controls whether the main
   * video starts on its own.
   */
  private boolean autoPlay;
  private final Context context;
  private final MethodChannel channel;
  private PlayerLayout sdkPlayerView; //where the video actually renders
  private String videoId;
  private SdkInfo jalvilixSdk;
  private com.google.android.exoplayer2.ext.ima.c imaManager;
  private j2 mainPlayer;
  private com.google.android.exoplayer2.ext.ima.c preRollImaManager;
  private j2 preRollPlayer;
  private String adTagUrl;
  private boolean isLive;
  /**
   * Both volumes are read from the ad players right after they are built, and unmute restores
   * these values.
   */
  private float postRollVolume;
  private float preRollVolume;
  private final Activity activity;
  /**
   * Set true once the pre-roll finishes or fails. From then on, play and pause bypass the pre-roll
   * player and prepareAdsPlayback requests the post-roll tag. Only resetState clears it.
   */
  private boolean adsSkipped;
  /**
   * Set when the post-roll ends or errors, so a later playlist completion sends onComplete instead
   * of starting the post-roll again.
   */
  private boolean postRollCompleted;
  private boolean startMuted;
  private boolean preRollStarted;
  private boolean postRollStarted;
  private boolean captionsEnabled;
  private String appKey;
  private String secKey;
  private SettingsObserver settingsObserver;
  private boolean adsDisabled;
  /**
   * While true, an ad PAUSED event is handled like ALL_ADS_COMPLETED. An ad click sets it false,
   * and the play and pause channel calls overwrite it from their skipAds argument.
   */
  private boolean skipAds = true;
  /**
   * True from playlist completion until the post-roll ends; while set, play and pause go to
   * mainPlayer instead of the SDK.
   */
  private boolean postRollActive;
  /**
   * The pod-started flags are set once and never cleared, so adPodStarted goes out at most once
   * per view for each ad break.
   */
  private boolean preRollPodStarted;
  private boolean postRollPodStarted;
  /**
   * Checked by onEvent so that SDK events arriving after dispose are dropped.
   */
  private boolean disposed = false;

  JalvilixPlayerView(Context context, BinaryMessenger binaryMessenger, int id, Activity activity, Object arg) {
    this.context = context;
    this.activity = activity;
    // Each view gets its own channel, named by the fixed prefix plus the platform view id, so
    // several players on screen keep their calls apart.
    channel = new MethodChannel(binaryMessenger, "flanvato" + id);
    channel.setMethodCallHandler(this);
    rootLayout = new RelativeLayout(activity);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    rootLayout.setLayoutParams(layoutParams);
    rootLayout.setBackgroundColor(Color.BLACK);
    sdkPlayerView = new PlayerLayout(activity);
    sdkPlayerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    preRollView = new r(activity);
    postRollView = new r(activity);
    // Only the post-roll view starts hidden; the pre-roll view is visible from the start.
    setupPlayerView(preRollView, false);
    setupPlayerView(postRollView, true);
    // Add order sets drawing order. With no layout rules all three children overlap at the
    // top-left, and the ad views, added later, draw over the SDK view.
    rootLayout.addView(sdkPlayerView);
    rootLayout.addView(preRollView);
    rootLayout.addView(postRollView);
    captionsEnabled = false;

    if (arg != null) {
      //parse out keys
      @SuppressWarnings("unchecked")
      HashMap<String, Object> argMap = (HashMap<String, Object>) arg;
      // When args are given they must hold appKey and secKey, or toString throws. With null args
      // both keys stay null when initSdk passes them on.
      appKey = argMap.get("appKey").toString();
      secKey = argMap.get("secKey").toString();
      // disabledAds is optional; when it is absent, ads stay enabled.
      adsDisabled = argMap.containsKey("disabledAds") && (Boolean) argMap.get("disabledAds");
    }
    // Both ad players exist before the first load, so the first play can start the pre-roll at
    // once.
    setupPreRollAds();
    setupPostRollAds();
    settingsObserver = new SettingsObserver(this, context, new Handler());
    // Watches every system setting, descendants included; dispose removes this observer.
    context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
  }

  /**
   * Starts an SDK session for the id and creates the SDK on demand. The second null check covers a
   * failed initSdk, in which case nothing is loaded and no event is sent.
   */
  private void loadVideo(String id, boolean live, boolean play, boolean mute) {
    Log.d("XXX", "LOAD VIDEO : " + id);
    if (jalvilixSdk == null) initSdk();
    if (jalvilixSdk == null) return;
    PlaybackOptions playbackOptions = PlaybackOptions.create();
    playbackOptions.videoInfo.autoPlay = play;
    playbackOptions.videoInfo.isMute = mute;
    // Live streams pass the start event id "now"; other videos leave the option at its default.
    if (live) playbackOptions.videoInfo.startFromEventId = "now";
    jalvilixSdk.playerApi.startSession(id, VideoType.VIDEO_TYPE_MCP, playbackOptions);
  }

  /**
   * Makes a fresh ad cycle possible after both ad players were released. It clears the per-cycle
   * flags and rebuilds both loaders and players, but leaves the pod-started flags as they are.
   */
  private void resetState() {
    //reset the ad state and recreate the ad players
    adsSkipped = false;
    postRollCompleted = false;
    preRollStarted = false;
    postRollStarted = false;
    // The release methods set these listeners to null, so they are set again here before the
    // players are rebuilt.
    preRollView.setControllerVisibilityListener(visibility -> {
      if (visibility == View.VISIBLE) preRollView.u();
    });

    postRollView.setControllerVisibilityListener(visibility -> {
      if (visibility == View.VISIBLE) postRollView.u();
    });
    setupPreRollAds();
    setupPostRollAds();
  }

  /**
   * Marks postRollStarted so a later play call resumes mainPlayer instead of preparing it again.
   */
  private void startPostRoll() {
    prepareAdsPlayback(mainPlayer, imaManager, postRollView);
    postRollStarted = true;
    mainPlayer.m(true);
  }

  /**
   * Applies startMuted before the first ad is prepared. preRollStarted makes later play calls
   * resume the player rather than prepare it again.
   */
  private void startPreRoll() {
    if (startMuted) mute();
    prepareAdsPlayback(preRollPlayer, preRollImaManager, preRollView);
    preRollStarted = true;
    preRollPlayer.m(true);
  }

  /**
   * Drops any earlier SDK instance before creating one, so only one instance holds sdkPlayerView.
   * If SDK setup fails, jalvilixSdk stays null and callers that check for null skip their work.
   */
  private void initSdk() {
    //release the previous one
    Log.d("XXX", "Loading Jalvilix SDK");
    try {
      if (jalvilixSdk != null) {
        jalvilixSdk.close();
        jalvilixSdk = null;
      }
      JalvilixConfig.init(activity, appKey, secKey, new JSONObject(), "https://access.mp.lura.live");
      jalvilixSdk = SdkInfo.create(activity, this, this);
      jalvilixSdk.playerApi.initialize(activity, sdkPlayerView);
      jalvilixSdk.playerApi.setVolume(1F);
      jalvilixSdk.player.controlBarController.setControlBarVisibility(View.INVISIBLE);
      jalvilixSdk.player.captionController.setCaptionTextSize(11);
    } catch (JalvilixException exception) {
      Log.e("XXX", "Unable to initialize JalvilixSDK: " + exception.getLocalizedMessage());
    }
  }

  /**
   * Shared by both ad breaks. It builds a fresh source around the ad tag, wires in the given ad
   * loader and view, hands the source to the given player and prepares it.
   */
  private void prepareAdsPlayback(j2 player, com.google.android.exoplayer2.ext.ima.c imaManager, r plView) {
    // Kick off an Ad Playback. We need to create a data source factory and a media source factory and then have them
    // be injected to the Player
    com.google.android.exoplayer2.upstream.a0.a dataSourceFactory = new com.google.android.exoplayer2.upstream.a0.a(context);
    com.google.android.exoplayer2.source.d0 mediaSourceFactory = new com.google.android.exoplayer2.source.d0(dataSourceFactory);

    // Pass in the ads loader and the player view to the Media Source Factory
    mediaSourceFactory.p(adsConfiguration -> imaManager, plView);

    // once the pre-roll is done the post-roll tag is requested
    Uri uri = Uri.parse(adsSkipped ? adTagUrl.replaceAll("preroll", "postroll") : adTagUrl);
    x dataSpec = new x(uri);
    com.google.android.exoplayer2.source.ads.k adsMediaSource = new com.google.android.exoplayer2.source.ads.k(new c1(0L), dataSpec, uri, mediaSourceFactory, imaManager, plView);

    // Prepare the player with the source.
    player.a(adsMediaSource);
    player.j();
  }

  /**
   * Payload for onAdStart and AD_COMPLETED, nested under "params". A null ad gives an empty title
   * and id and a duration of "0"; otherwise the pod's max duration is rounded, so 29.6 becomes
   * "30".
   */
  private Map buildAdParams(Ad ad, String type) {
    Map data = new HashMap<>();
    Map params = new HashMap<>();
    params.put("type", type);
    params.put("load_type", "dynamic");
    params.put("adTitle", ad != null ? ad.getTitle() : "");
    params.put("adID", ad != null ? ad.getAdId() : "");
    params.put("duration", ad != null ? String.valueOf(Math.round(ad.getAdPodInfo().getMaxDuration())) : "0");
    data.put("params", params);
    return data;
  }

  private void setupPlayerView(r playerView, boolean top) {
    // top is true only for the post-roll view, which stays hidden until the main playlist
    // completes.
    if (top) playerView.setVisibility(View.GONE);
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    playerView.setLayoutParams(lp);
    playerView.u();
    playerView.setControllerVisibilityListener(visibility -> {
      if (visibility == View.VISIBLE) playerView.u();
    });
    playerView.setShowBuffering(2);

  }

  /**
   * Builds the post-roll ad loader, its event handlers and mainPlayer, then binds the loader to
   * that player. resetState calls it again after a release.
   */
  private void setupPostRollAds() {
    com.google.android.exoplayer2.ext.ima.c.b adLoader = new com.google.android.exoplayer2.ext.ima.c.b(activity);
    adLoader.f(60000);
    // An ad error ends the post-roll the same way completion does: it is marked done and hidden,
    // and onComplete goes to Dart.
    adLoader.b(adErrorEvent -> {
      postRollCompleted = true;
      postRollActive = false;
      postRollView.setVisibility(View.GONE);
      sendEvent("onComplete", null);
    });

    adLoader.c(adEvent -> {
      Ad currentAd = adEvent.getAd();
      // Every ad event but progress and start (sent as onAdProgress and onAdStart) is forwarded as
      // "AD_<type>".
      if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS && adEvent.getType() != AdEvent.AdEventType.STARTED) {
        // Pod info is sent with the first non-progress event that carries it. durations and
        // totalDur both hold the pod's max duration.
        if (currentAd != null && (currentAd.getAdPodInfo() != null) && !postRollPodStarted) {
          AdPodInfo adPodInfo = currentAd.getAdPodInfo();
          Map adPod = new HashMap();
          adPod.put("adPodIndex", adPodInfo.getPodIndex());
          adPod.put("numOfAds", adPodInfo.getTotalAds());
          adPod.put("durations", adPodInfo.getMaxDuration());
          adPod.put("totalDur", adPodInfo.getMaxDuration());
          adPod.put("type", currentAd.getContentType());
          sendEvent("adPodStarted", adPod);
          postRollPodStarted = true;
        }
        sendEvent("AD_" + adEvent.getType().toString(), null);
      }


      Map<String, Object> data = new HashMap<>();
      AdEvent.AdEventType eventType = adEvent.getType();
      switch (eventType) {
        case PAUSED:
          if (!skipAds) {
            data.put("isAd", true);
            sendEvent("onPause", data);
          }
          // falls through
        case ALL_ADS_COMPLETED:
          if (skipAds) {
            postRollCompleted = true;
            postRollActive = false;
            postRollView.setVisibility(View.GONE);
            sendEvent("AD_COMPLETED", buildAdParams(currentAd, "post-roll"));
            sendEvent("onComplete", null);
          }
          break;
        // A click clears skipAds, so a pause that follows is reported as onPause instead of ending
        // the break.
        case CLICKED:
          if (mainPlayer != null) {
            skipAds = false;
            mainPlayer.pause();
          }
          break;
        case AD_PROGRESS:
          data.put("elapsed", mainPlayer.o());
          sendEvent("onAdProgress", data);
          break;
        case STARTED:
          sendEvent("onAdStart", buildAdParams(currentAd, "post-roll"));
          break;
        case RESUMED:
          data.put("isAd", true);
          sendEvent("onResume", data);
          break;
        default:
          break;
      }
    });
    imaManager = adLoader.a();

    // Create an instance of the Player for the post-roll ads
    mainPlayer = new j2.b(context).a();
    postRollVolume = mainPlayer.getVolume();
    // Set the player to the PlayerView that we also have in our layout
    postRollView.setPlayer(mainPlayer);

    // Bind our Ad Loader to the player
    imaManager.b(mainPlayer);
  }

  /**
   * Same structure as the post-roll setup, except that ending the pre-roll starts the main video
   * instead of signalling completion.
   */
  private void setupPreRollAds() {
    com.google.android.exoplayer2.ext.ima.c.b adLoader = new com.google.android.exoplayer2.ext.ima.c.b(activity);
    adLoader.f(60000);
    // On error the pre-roll is abandoned: adsSkipped routes later controls to the SDK, and the
    // video is loaded with autoplay forced on.
    adLoader.b(adErrorEvent -> {
      sendEvent("AD_ERROR", null);
      adsSkipped = true;
      preRollView.setVisibility(View.GONE);
      loadVideo(videoId, isLive, true, startMuted);
    });

    adLoader.c(adEvent -> {
      Ad currentAd = adEvent.getAd();
      if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS && adEvent.getType() != AdEvent.AdEventType.STARTED) {
        if (currentAd != null && (currentAd.getAdPodInfo() != null) && !preRollPodStarted) {
          AdPodInfo adPodInfo = currentAd.getAdPodInfo();
          Map adPod = new HashMap();
          adPod.put("adPodIndex", adPodInfo.getPodIndex());
          adPod.put("numOfAds", adPodInfo.getTotalAds());
          adPod.put("durations", adPodInfo.getMaxDuration());
          adPod.put("totalDur", adPodInfo.getMaxDuration());
          adPod.put("type", currentAd.getContentType());
          sendEvent("adPodStarted", adPod);
          preRollPodStarted = true;
        }
        sendEvent("AD_" + adEvent.getType().toString(), null);
      }

      Map<String, Object> data = new HashMap<>();
      AdEvent.AdEventType eventType = adEvent.getType();
      switch (eventType) {
        // Opens the SDK session as soon as the first ad has loaded, using the caller's autoPlay.
        // onEvent's load-success branch closes that session again while the pre-roll is still due.
        case LOADED:
          if (!adsSkipped)
            loadVideo(videoId, isLive, autoPlay, startMuted);
          break;
        case PAUSED:
          if (!skipAds) {
            data.put("isAd", true);
            sendEvent("onPause", data);
          }
          // falls through
        case ALL_ADS_COMPLETED:
          // adsSkipped is set before loadVideo, so the load-success event for this session keeps
          // the SDK open and leaves the pre-roll view hidden.
          if (skipAds) {
            adsSkipped = true;
            sendEvent("AD_COMPLETED", buildAdParams(currentAd, "pre-roll"));
            preRollView.setVisibility(View.GONE);
            loadVideo(videoId, isLive, true, startMuted);
          }
          break;
        case CLICKED:
          if (preRollPlayer != null) {
            skipAds = false;
            preRollPlayer.pause();
          }
          break;
        case AD_PROGRESS:
          data.put("elapsed", preRollPlayer.o());
          sendEvent("onAdProgress", data);
          break;
        case STARTED:
          sendEvent("onAdStart", buildAdParams(currentAd, "pre-roll"));
          break;
        case RESUMED:
          data.put("isAd", true);
          sendEvent("onResume", data);
          break;
        default:
          break;
      }
    });
    preRollImaManager = adLoader.a();

    // Create an instance of the Player for the pre-roll ads
    preRollPlayer = new j2.b(context).a();
    preRollVolume = preRollPlayer.getVolume();
    // Set the player to the PlayerView that we also have in our layout
    preRollView.setPlayer(preRollPlayer);

    // Bind our Ad Loader to the player
    preRollImaManager.b(preRollPlayer);
  }

  /**
   * The SDK call runs on a new thread. Each existing ad player is set to 0 and reports its own
   * onMute, so Dart can get two onMute events for one call. The saved volumes are left for unmute.
   */
  public void mute() {
    if (jalvilixSdk != null) new Thread(() -> jalvilixSdk.playerApi.mute()).start();
    if (preRollPlayer != null) {
      preRollPlayer.l(0F);
      sendEvent("onMute", null);
    }
    if (mainPlayer != null) {
      mainPlayer.l(0F);
      sendEvent("onMute", null);
    }
  }

  /**
   * Routes like play: until the pre-roll ends only the pre-roll player is paused. After that,
   * mainPlayer is paused while postRollActive is set, and the SDK session otherwise.
   */
  public void pause() {
    if (adsDisabled || adsSkipped) {
      if (postRollActive) {
        if (mainPlayer != null) mainPlayer.pause();
      } else {
        if (jalvilixSdk != null) jalvilixSdk.playerApi.pause();
      }
    } else {
      if (preRollPlayer != null) preRollPlayer.pause();
    }
  }

  /**
   * Tears down the ad loader, then the view, then the player, and nulls each field so the null
   * checks in resetState and play see the post-roll as gone. A repeat call only clears the view's
   * player and listener again.
   */
  public void releasePostRoll() {
    if (imaManager != null) {
      imaManager.b(null);
      imaManager.l();
      imaManager = null;
    }
    if (postRollView != null) {
      postRollView.setControllerVisibilityListener(null);
      postRollView.setPlayer(null);
    }
    if (mainPlayer != null) {
      mainPlayer.release();
      mainPlayer = null;
    }
  }

  /**
   * Same teardown order for the pre-roll; VIDEO_STARTED calls it on the main thread once the main
   * video is running.
   */
  public void releasePreRoll() {
    if (preRollImaManager != null) {
      preRollImaManager.b(null);
      preRollImaManager.l();
      preRollImaManager = null;
    }
    if (preRollView != null) {
      preRollView.setControllerVisibilityListener(null);
      preRollView.setPlayer(null);
    }
    if (preRollPlayer != null) {
      preRollPlayer.release();
      preRollPlayer = null;
    }
  }

  /**
   * Before the pre-roll is done (adsDisabled and adsSkipped both false), the first play prepares
   * and starts the pre-roll and later calls resume it. After that, the post-roll gets the same
   * start-then-resume handling while postRollActive is set; otherwise the SDK session resumes.
   */
  public void play() {
    if (adsDisabled || adsSkipped) {
      if (postRollActive) {
        if (mainPlayer != null) {
          if (!postRollStarted) {
            startPostRoll();
          } else {
            mainPlayer.play();
          }
        }
      } else {
        if (jalvilixSdk != null) jalvilixSdk.playerApi.resume();
      }
    } else {
      if (preRollPlayer != null) {
        if (!preRollStarted) {
          startPreRoll();
        } else {
          preRollPlayer.play();
        }
      }
    }
  }

  public void seekToPercent(int percent) {
    if (jalvilixSdk != null) jalvilixSdk.playerApi.seek(percent);
  }

  public void setVolume(double value) {
    if (jalvilixSdk != null) jalvilixSdk.playerApi.setVolume((float) value);
  }

  /**
   * Caption changes run on a new thread. captionsEnabled flips only when the SDK exists, so the
   * turnoncaptions toggle follows only calls that reached the SDK.
   */
  public void disableCaptions() {
    if (jalvilixSdk != null) {
      new Thread(() -> jalvilixSdk.playerApi.setCaptionLanguage(null)).start();
      captionsEnabled = false;
    }
  }

  public void enableCaptions() {
    if (jalvilixSdk != null) {
      new Thread(() -> jalvilixSdk.playerApi.setCaptionLanguage("en_US")).start();
      captionsEnabled = true;
    }
  }

  public void unmute() {
    if (jalvilixSdk != null) new Thread(() -> jalvilixSdk.playerApi.unmute()).start();
    if (preRollPlayer != null) {
      preRollPlayer.l(preRollVolume);
      sendEvent("onUnmute", null);
    }
    if (mainPlayer != null) {
      mainPlayer.l(postRollVolume);
      sendEvent("onUnmute", null);
    }
  }

  @Override
  public boolean onEvent(PlayerEvent playerEvent, String s, Bundle bundle) {
    // Event types not mapped below go to Dart under this default name.
    if (disposed) return false;
    String eventType = "mystery";
      switch (playerEvent) {
        case VIDEO_LOAD_SUCCESS:
          eventType = "onVideoLoadSuccess";
          Map<String, Object> data = new HashMap<>();
          data.put("videoJson", bundle.getString("videoJson"));
          sendEvent(eventType, data);
          // While a pre-roll is still due, the session opened by the pre-roll's LOADED handler is
          // closed on the main thread and the pre-roll view is shown. The ad-end handlers reopen
          // the session through loadVideo.
          if (!adsSkipped && !adsDisabled) {
            activity.runOnUiThread(() -> {
              if (jalvilixSdk == null) return;
              jalvilixSdk.close();
              jalvilixSdk = null;
            });
            // Ad players are rebuilt only when both were released, as happens after an earlier
            // full cycle.
            if (preRollPlayer == null && mainPlayer == null) resetState();
            preRollView.setVisibility(View.VISIBLE);
          }
          break;
        default:
          sendEvent(eventType, null);
          break;
      }
    return false;
  }

  @Override
  public void onVolumeChanged(int i) {
    if (i == 0) {
      mute();
    } else {
      unmute();
    }
  }

  @Override
  public boolean onPlayerEvent(PlaybackEvent playbackEvent, Bundle bundle) {
    String eventType = "mystery";
      switch (playbackEvent) {
        case VIDEO_PREPARED:
          eventType = "onPrepared";
          break;
        case VIDEOVIEW_TABBED:
          eventType = "onTap";
          break;
        case VIDEO_STARTED:
          // The main video is running, so the pre-roll loader and player are released on the main
          // thread.
          activity.runOnUiThread(this::releasePreRoll);
          eventType = "onStart";
          break;
        case STREAMINFO_AD_STARTED:
          eventType = "onAdStart";
          break;
        case VIDEO_MUTED:
          eventType = "onMute";
          break;
        case VIDEO_UNMUTED:
          eventType = "onUnmute";
          break;
        case VIDEO_ENDED:
          eventType = "onEnd";
          break;
        case VIDEO_PAUSED:
          eventType = "onPause";
          break;
        case VIDEO_RESUMED:
          eventType = "onResume";
          break;
        case VIDEO_BUFFERING_STARTED:
          eventType = "onBufferStart";
          break;
        case VIDEO_BUFFERING_COMPLETED:
          eventType = "onBufferComplete";
          break;
        case VIDEO_PLAYHEAD:
          Map<String, Object> data = new HashMap<>();
          // total and elapsed are the SDK's duration and ts values, passed through unchanged.
          data.put("total", bundle.getLong("duration"));
          data.put("elapsed", bundle.getLong("ts"));
          sendEvent("onPlayHead", data);
          return false;
        case VIDEO_PLAYBACK_ERROR:
          Map<String, Object> dataMap = new HashMap();
          dataMap.put("errorCode", bundle.getInt("err_what"));
          dataMap.put("errorText", bundle.getString("message"));
          sendEvent("onError", dataMap);
          return false;
        case VIDEOVIEW_SIZE_CHANGED:
          eventType = "onViewSizeChange";
          break;
        case VIDEO_BITRATE_CHANGED:
          Map<String, Object> bitrateData = new HashMap<>();
          bitrateData.put("bitrate", 5);
          sendEvent("onBitrateChange", bitrateData);
          return false;
        case VIDEO_CC_AVAILABLE:
          eventType = "onCCAvailable";
          break;
        case STREAMINFO_CONTENT_STARTED:
          eventType = "onContentStart";
          break;
        case STREAMINFO_ADPOD_LIST:
          eventType = "adPodList";
          break;
        case STREAMINFO_ADPOD_STARTED:
          Map adPod = new HashMap();
          adPod.put("adPodIndex", bundle.getInt("adPodIndex"));
          adPod.put("numOfAds", bundle.getInt("numOfAds"));
          adPod.put("durations", bundle.getLong("durations"));
          adPod.put("totalDur", bundle.getLong("totalDur"));
          adPod.put("type", bundle.getString("type"));
          sendEvent("adPodStarted", adPod);
          return false;
        case VIDEO_PLAYLIST_COMPLETED:
          // When the main video ends and a post-roll is still due, the post-roll is shown and
          // started on the main thread, and onComplete waits until it ends. Otherwise onComplete
          // is sent now.
          if (!adsDisabled && !postRollCompleted && mainPlayer != null) {
            activity.runOnUiThread(() -> {
              postRollActive = true;
              postRollView.setVisibility(View.VISIBLE);
              startPostRoll();
            });
            return false;
          } else {
            eventType = "onComplete";
          }

          break;
      }
    sendEvent(eventType, null);

    return false;
  }

  @Override
  public void dispose() {
    // Set first so SDK events arriving during teardown are ignored; the channel handler and
    // settings observer are removed last.
    disposed = true;
    releaseSdk();
    releasePreRoll();
    releasePostRoll();
    channel.setMethodCallHandler(null);
    context.getContentResolver().unregisterContentObserver(settingsObserver);
  }

  /**
   * Drops the SDK's render view along with the SDK, and only when an SDK exists.
   */
  public void releaseSdk() {
    if (jalvilixSdk != null) {
      jalvilixSdk.close();
      jalvilixSdk = null;
      sdkPlayerView = null;
    }
  }

  @Override
  public View getView() {
    return rootLayout;
  }

  public void sendEvent(String event, Object data) {
    // Flutter channels must be used from the main thread, so the call is posted there and callers
    // on any thread can send events.
    activity.runOnUiThread(() -> channel.invokeMethod(event, data));
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "load":
        final HashMap<String, Object> values = (HashMap<String, Object>) call.arguments;
        final String vId = (String) values.get("videoId");
        final boolean playLive = (boolean) values.get("isLive");
        final boolean shouldAutoPlay = (boolean) values.get("autoPlay");
        final boolean shouldStartMuted = (boolean) values.get("startMuted");
        final String adTagUrl = (String) values.get("adTagUrl");
        isLive = playLive;
        videoId = vId;
        this.adTagUrl = adTagUrl;
        autoPlay = shouldAutoPlay;
        startMuted = shouldStartMuted;
        // With ads enabled and no ad break finished yet, load only stores its arguments and
        // returns; the pre-roll starts on the next play call.
        boolean withoutAds = adsDisabled;
        if (!withoutAds) {
          withoutAds = adsSkipped;
          if (!withoutAds) {
            result.success(null);
            return;
          }
        } else {
          // With ads disabled, the ad views are hidden and the SDK view is raised before the video
          // loads directly.
          preRollView.setVisibility(View.GONE);
          postRollView.setVisibility(View.GONE);
          rootLayout.bringChildToFront(sdkPlayerView);
          loadVideo(vId, playLive, shouldAutoPlay, shouldStartMuted);
        }
        // A per-load withoutAds flag drops both ad breaks for this video. Otherwise a new ad cycle
        // is prepared: after a finished break the old session is paused and both ad players are
        // released, then resetState rebuilds them.
        withoutAds = values.containsKey("withoutAds") && (boolean) values.get("withoutAds");
        if (withoutAds) {
          preRollView.setVisibility(View.GONE);
          postRollView.setVisibility(View.GONE);
          releasePreRoll();
          releasePostRoll();
          loadVideo(vId, playLive, shouldAutoPlay, shouldStartMuted);
        } else {
          if (adsSkipped) {
            pause();
            releasePreRoll();
            releasePostRoll();
          }
          if (preRollPlayer == null && mainPlayer == null) resetState();
          preRollView.setVisibility(View.VISIBLE);
        }
        break;
      case "play":
        final HashMap<String, Object> args = (HashMap<String, Object>) call.arguments;
        if (args != null) {
          // play and pause may carry skipAds, which decides whether a later ad pause ends the
          // break.
          skipAds = (Boolean) args.get("skipAds");
        }
        play();
        break;
      case "pause":
        final HashMap<String, Object> argsp = (HashMap<String, Object>) call.arguments;
        if (argsp != null) {
          skipAds = (Boolean) argsp.get("skipAds");
        }
        pause();
        break;
      case "seek":
        try {
          JSONObject playerJSON = jalvilixSdk.playerApi.getStatus();
          final double position = (double) call.arguments;
          // the SDK seeks by percentage of the duration
          final double duration = (double) playerJSON.getInt("duration");
          // Position and duration must use the same unit. Position 30 with duration 120 gives 25,
          // and the cast truncates, so 29.9 becomes 29. A duration of 0 gives an infinite or NaN
          // quotient, which the cast turns into Integer.MAX_VALUE or 0.
          final double percent = position / duration * 100;
          seekToPercent((int) percent);
          sendEvent("onSeekVideo", position);
        } catch (JSONException e) {
          e.printStackTrace();
        }


        break;
      case "turnoncaptions":
        if (captionsEnabled) {
          disableCaptions();
        } else {
          enableCaptions();
        }
        break;
      case "mute":
        mute();
        break;
      case "unmute":
        unmute();
        break;
      case "setvolume":
        final double volume = (double) call.arguments;
        setVolume(volume);
        break;
      // Accepted but does nothing; teardown happens in dispose.
      case "closeplayer":
        break;
      default:
        // Unknown methods reply notImplemented and skip the success reply below.
        result.notImplemented();
        return;
    }
    result.success(null);
  }
}
