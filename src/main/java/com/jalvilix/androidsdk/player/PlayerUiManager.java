/*
 * Routes playback, plugin and widget events to three views: the video surface, the control bar and
 * the captions view. Callers on any thread use the send methods, which pack arguments into a
 * Bundle and post a Message whose code is a UiMessage ordinal. A Handler on the main looper
 * decodes each message and changes the views there, in posting order. Widget actions come back
 * through onUiEvent and are republished through SdkInfo, and each action restarts the control
 * bar's auto-hide timer. The ccAvailable flag lasts until reset(), and after close() every entry
 * point logs and returns.
 */
package com.jalvilix.androidsdk.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.integration.PlayerEventListener;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.UiListener;
import com.google.android.exoplayer2.trackselection.t;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces so that player-side events (handleEvent, onPlayerEvent) and
 * widget actions (onUiEvent) all reach this one object, which the constructor registers as the
 * layout's listener.
 */
public class PlayerUiManager extends PlayerComponent implements PlayerEvents.CommandListener, PlayerEventListener, UiListener {

	// services use these Messages to interact with UI (get info what to display)
	// be aware they happen asynchronously - this is on the message queue for the player activity UI.
	protected enum UiMessage {
		HideSpinningWheel,
		ShowSpinningWheel,
		ClearCCText,
		HideAdFullScreenButton,
		HideWhyThisAdButton,
		HideBlackScreen,
		HideControlBar,
		NewCC,
		OnCCAvailable,
		SetAdMarkers,
		SetDelayedLive,
		SetIsPaused,
		SetMode,
		SetSeekProgress,
		SetStartPlaying,
		SetTitle,
		SetVODTimes,
		ShowAdFullScreenButton,
		ShowWhyThisAdButton,
		ShowBlackScreen,
		ShowDialog,
		ShowYesNoDialog,
		UpdatePlayIcon,
		ResetComponent,
		UpdateUI,
		AddDebugMessage,
		SetIsOnError,
		CC_BUTTON_CLICK, FULLSCREEN_BUTTON_CLICK, ShowControlBar, SetVideoSize, CcSelectionDialogOpen, SetCCActive, SetCCInactive, SetCCByUser;

		// whether a message's "what" code is this message type.
		public boolean matches(int what) {
			// Compares the raw message code with this constant's position, e.g. HideSpinningWheel
			// matches 0 and ShowSpinningWheel matches 1.
			return ((what == ordinal()));
		}
	}

	/**
	 * Taken from the layout in the constructor; most handler branches null-check these views
	 * before using them.
	 */
	private JalvilixControlBarUI controlBarUi;
	private JalvilixCCUI ccUi;
	private JalvilixVideoUI videoUi;
	/**
	 * Set to null by close(); the show and hide animation branches check it before loading
	 * animations, so they do nothing once closed.
	 */
	private Context context;
	/**
	 * Bound to the main looper; every queued view change runs through its handleMessage.
	 */
	private Handler messageHandler;
	/**
	 * Lets sendCcAvailable run once per reset cycle, even though captions and availability events
	 * keep arriving.
	 */
	private boolean ccAvailable = false;

	/**
	 * Posted by restartHideTimer. It checks autoHide and visibility when it runs, not when it is
	 * scheduled, so turning auto-hide off later still stops the hide.
	 */
	private Runnable hideControlBarRunnable;

	public PlayerUiManager (Context context, PlayerLayout layout) {
		super();

		this.context = context;
		videoUi = layout.videoUi;
		controlBarUi = layout.controlBarUi;
		ccUi = layout.ccUi;

		// for this class, set PlayerLayout's listener to this class - so any UI events come here.
		layout.setListener(this);

		// The handler is created here, so any send method can be called as soon as the constructor
		// returns.
		setupMessageHandler();
		hideControlBarRunnable = new Runnable() {
			@Override
			public void run() {
				if (controlBarUi.getAutoHide()) {
					if (isControlBarVisible()) {
						hideControlBar();
					}
				}
			}
		};
	};

	// Sends the hide message to the UI if the control bar is currently visible.
	/**
	 * NOTE - for automated tests the control bar is made invisible right away, so we don't have to wait through the
	 * animation (fade-out) period.
	 * @param isTest
	 */
	private void hideControlBarWithTest(boolean isTest) {
		// This guard recurs in most methods: after close() the call is logged and dropped instead
		// of queuing work whose queue is about to be cleared.
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}

		// Visibility is read when the message is sent, not when it is handled, so two quick calls
		// can both pass and queue two hide messages.
		if (!isControlBarVisible()) {
			return;
		}

		// The handler reads isTest back with a default of false; this bundle is always attached,
		// so the HideControlBar branch never sees a null payload.
		Bundle bundle = new Bundle();
		bundle.putBoolean("isTest", isTest);
		messageHandler.obtainMessage(UiMessage.HideControlBar.ordinal(), bundle).sendToTarget();
	}

	// setups up a message handler - which ties into the message queue for the UI.  This ensures things in the UI
	// are executed serially and on the UI thread (no need to call runOnUiThread() for each command as asynch requests
	// come into this class).
	private void setupMessageHandler() {
		// Runs on the main thread whichever thread built this object, so the views are only
		// touched there and messages are handled one at a time in FIFO order.
		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				// Messages sent without a payload leave obj null; only branches whose senders
				// attach a Bundle read it.
				Bundle bundle = null;
				if (inputMessage.obj != null) bundle = (Bundle) inputMessage.obj;

				if (UiMessage.ShowSpinningWheel.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.showSpinningWheel();
				}
				else if (UiMessage.HideSpinningWheel.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.hideSpinningWheel();
				}
				else if (UiMessage.ClearCCText.matches(inputMessage.what)) {
					if (ccUi != null) ccUi.clearText();
				}
				else if (UiMessage.HideAdFullScreenButton.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.setAdFullScreenButtonVisibility(View.GONE);
				}
				else if (UiMessage.HideBlackScreen.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.clearSurfaceBackgroundDelayed();
				}
				else if (UiMessage.HideControlBar.matches(inputMessage.what)) {
					if (controlBarUi != null && context != null) {
						// A fresh fade-out is loaded per message, with its duration overridden to
						// 450 ms. A view animation only changes drawing, so the listener must set
						// INVISIBLE at the end or the bar would reappear.
						Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
						fadeOut.setDuration(450);
						fadeOut.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								controlBarUi.setVisibility(View.INVISIBLE);
							}
						});

						// This is needed for the automated testing to go faster.
						if (bundle.getBoolean("isTest",false)) {
							controlBarUi.setVisibility(View.INVISIBLE);
						}

						controlBarUi.startAnimation(fadeOut);
					}
				}
				else if (UiMessage.NewCC.matches(inputMessage.what)) {
					String text = bundle.getString("text");
					if (ccUi != null) ccUi.showText(text);
				}
				else if (UiMessage.OnCCAvailable.matches(inputMessage.what)) {
					// The CC button stays hidden when the control bar is configured not to show
					// it.
					if (controlBarUi == null || !controlBarUi.getShouldShowCCButton()) {
						return;
					}
					controlBarUi.setButtonVisibility(PlayerLayout.ControlButton.CC, View.VISIBLE);
				}
				else if (UiMessage.SetAdMarkers.matches(inputMessage.what)) {
					double[] adMarkers = bundle.getDoubleArray("markers");
					if (controlBarUi != null) controlBarUi.setAdMarkers(adMarkers);
				}
				else if (UiMessage.SetDelayedLive.matches(inputMessage.what)) {
					boolean delayed = bundle.getBoolean("liveDelayed");
					if (controlBarUi != null) controlBarUi.setDelayedLive(delayed);
				}
				else if (UiMessage.SetIsOnError.matches(inputMessage.what)) {
					// A missing key reads as false, which hides the error overlay.
					boolean isOnError = bundle.getBoolean("onError");
					if (videoUi == null) return;

					if (!isOnError) {
						videoUi.updateOverlayButton(PlayerLayout.PlaybackState.ERROR, View.INVISIBLE);
					} else {
						videoUi.updateOverlayButton(PlayerLayout.PlaybackState.ERROR, View.VISIBLE);
					}
				}
				else if (UiMessage.SetIsPaused.matches(inputMessage.what)) {
					boolean isPaused = bundle.getBoolean("isPaused");
					if (videoUi == null) return;

					if (!isPaused) {
						videoUi.updateOverlayButton(PlayerLayout.PlaybackState.PLAY, View.INVISIBLE);
					} else {
						videoUi.updateOverlayButton(PlayerLayout.PlaybackState.PLAY, View.VISIBLE);
					}
				}
				else if (UiMessage.SetMode.matches(inputMessage.what)) {
					// The mode travels as an ordinal set by sendPlaybackMode and is turned back
					// into the enum through fromIndex.
					JalvilixControlBarUI.PlaybackMode mode = JalvilixControlBarUI.PlaybackMode.fromIndex(bundle.getInt("mode"));
					if (controlBarUi != null) controlBarUi.setPlaybackMode(mode);
				}
				else if (UiMessage.SetSeekProgress.matches(inputMessage.what)) {
					int progress = bundle.getInt("progress");
					if (controlBarUi != null) controlBarUi.setSeekProgress(progress);
				}
				else if (UiMessage.SetStartPlaying.matches(inputMessage.what)) {
					// Only switches the control bar to playing; sendStartPlaying queues the
					// error-overlay hide before this message.
					if (controlBarUi != null) controlBarUi.setPlaying(true);
				}
				else if (UiMessage.SetTitle.matches(inputMessage.what)) {
					String title = bundle.getString("title");
					if (controlBarUi != null) controlBarUi.setTitle(title, true);
				}
				else if (UiMessage.SetVODTimes.matches(inputMessage.what)) {
					long position = bundle.getLong("current");
					long duration = bundle.getLong("duration");
					if (controlBarUi != null) controlBarUi.updateTimeDisplay(position, duration);
				}
				else if (UiMessage.ShowAdFullScreenButton.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.setAdFullScreenButtonVisibility(View.VISIBLE);
				}
				else if (UiMessage.ShowWhyThisAdButton.matches(inputMessage.what)) {
					SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEOVIEW_AD_ICON_DISAPLAYED, null);
				}
				else if (UiMessage.ShowBlackScreen.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.setSurfaceBlack();
				}
				else if (UiMessage.ShowDialog.matches(inputMessage.what)) {
					String title = bundle.getString("message");
					String btnTitle = bundle.getString("buttonText");
					Bundle dialogBundle = bundle.getBundle("bundle");
					if (videoUi != null) videoUi.showMessageDialog(title, btnTitle, dialogBundle);
				}
				else if (UiMessage.ShowYesNoDialog.matches(inputMessage.what)) {
					String title = bundle.getString("message");
					Bundle dialogBundle = bundle.getBundle("bundle");
					if (videoUi != null) videoUi.showYesNoDialog(title, dialogBundle);
				}
				else if (UiMessage.UpdatePlayIcon.matches(inputMessage.what)) {
					boolean isPlaying = bundle.getBoolean("isPlaying");
					if (controlBarUi != null) controlBarUi.setPlaying(isPlaying);
				}
				else if (UiMessage.UpdateUI.matches(inputMessage.what)) {
					// The key isStarting carries the streamInfoIsReady argument of sendUpdateUi.
					boolean isStreamInfoReady = bundle.getBoolean("isStarting");
					boolean isAd = bundle.getBoolean("isAd");
					boolean isVOD = bundle.getBoolean("isVOD");
					// All three views are needed; if any is missing, the whole update is skipped.
					if (videoUi == null || controlBarUi == null || ccUi == null) return;

					// Nothing changes when stream info is not ready. Example: an ad in VOD clears
					// the surface, hides the wheel, shows the ad full-screen button, hides the
					// seek bar, clears captions and queues a hide; content in VOD only shows the
					// seek bar; live content changes no buttons.
					if (isStreamInfoReady) {
						videoUi.clearSurfaceBackgroundDelayed();
						videoUi.hideSpinningWheel();

						if (isAd) {
							videoUi.setAdFullScreenButtonVisibility(View.VISIBLE);

							if (isVOD) {
								controlBarUi.setButtonVisibility(PlayerLayout.ControlButton.SEEKBAR, View.INVISIBLE);
							}

							ccUi.clearText();
							// This posts a further HideControlBar message from inside the handler,
							// so it runs after this branch finishes, and only if the bar is
							// visible at this moment.
							hideControlBar();
						} else {
							if (isVOD) controlBarUi.setButtonVisibility(PlayerLayout.ControlButton.SEEKBAR,View.VISIBLE);
						}
					}
				}
				else if (UiMessage.ResetComponent.matches(inputMessage.what)) {
					if (videoUi != null) videoUi.clearErrorAndTrackFragment();
					if (controlBarUi != null) controlBarUi.resetLiveState();
				}
				else if (UiMessage.AddDebugMessage.matches(inputMessage.what)) {
					String msg = bundle.getString("msg");
					if (videoUi != null) videoUi.appendDebugMessage(msg);
				}
				else if (UiMessage.ShowControlBar.matches(inputMessage.what)) {
					if (controlBarUi != null && context != null) {
						Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
						fadeIn.setDuration(450);
						// The bar is brought to the front of its siblings and made VISIBLE before
						// the fade-in starts, then restartHideTimer schedules the next automatic
						// hide.
						controlBarUi.bringToFront();
						controlBarUi.setVisibility(View.VISIBLE);
						controlBarUi.startAnimation(fadeIn);
						restartHideTimer();
					}
				} else if (UiMessage.CC_BUTTON_CLICK.matches(inputMessage.what)){
					// user clicks toggle the CC view, other sources only report its current state
					Bundle b = bundle.getBundle("bundle");
					boolean toggle = false;
					if (!b.getBoolean("fromUser")) {
						toggle = ccUi.isCcShowing();
					} else {
						toggle = ccUi.toggleCc();
					}

					controlBarUi.setButtonActive(PlayerLayout.ControlButton.CC, toggle);
				}
				else if (UiMessage.SetCCActive.matches(inputMessage.what)) {
					ccUi.setCcActive(true);
					controlBarUi.setButtonActive(PlayerLayout.ControlButton.CC, true);
				} else if (UiMessage.SetCCInactive.matches(inputMessage.what)) {
					ccUi.setCcActive(false);
					controlBarUi.setButtonActive(PlayerLayout.ControlButton.CC, false);
				} else if (UiMessage.SetCCByUser.matches(inputMessage.what)) {
					// Forwards only the selected track index, which is 0 if the key is absent, in
					// a new Bundle; then the captions view is set active while the CC button is
					// set inactive.
					Bundle b = new Bundle();
					b.putInt("selectedTextTrackIndex", bundle.getInt("selectedTextTrackIndex"));
					SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_CC_CHANGE_BY_USER, b);

					ccUi.setCcActive(true);
					controlBarUi.setButtonActive(PlayerLayout.ControlButton.CC, false);

				}
				else if (UiMessage.FULLSCREEN_BUTTON_CLICK.matches(inputMessage.what)) {
					Bundle b = new Bundle();
					PlaybackEvent evt = null;
					// The full-screen state is kept only in the button's active flag. Active means
					// switch off: icon false, button inactive, OFF_REQUESTED published with
					// isFullScreenOn false. Otherwise the mirror case with ON_REQUESTED.
					if (controlBarUi.isButtonActive(PlayerLayout.ControlButton.FULLSCREEN)) {
						videoUi.setFullScreenIcon(false);
						controlBarUi.setButtonActive(PlayerLayout.ControlButton.FULLSCREEN, false);
						b.putBoolean("isFullScreenOn",false);
						evt = PlaybackEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED;
					} else {
						videoUi.setFullScreenIcon(true);
						controlBarUi.setButtonActive(PlayerLayout.ControlButton.FULLSCREEN, true);
						b.putBoolean("isFullScreenOn",true);
						evt = PlaybackEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED;
					}
					SdkInfo.publishPlayerEvent(evt, b);
				}
				else if (UiMessage.CcSelectionDialogOpen.matches(inputMessage.what)) {
					// Publishes EVENT_CC_LOADED with an empty Bundle; the nested bundle that
					// onUiEvent attaches is not read here.
					Bundle b = new Bundle();

					SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_CC_LOADED, b);
				} else if (UiMessage.SetVideoSize.matches(inputMessage.what)){
					videoUi.setVideoViewSize(bundle.getInt("width"), bundle.getInt("height"));
				} else {
					// Codes with no branch above fall through to Handler's default handleMessage.
					super.handleMessage(inputMessage);
				}
			}
		};
	}

	/**
	 * Only VISIBLE counts as shown, so INVISIBLE and GONE both count as hidden; it is read on
	 * whichever thread calls it.
	 */
	private boolean isControlBarVisible() {
		return controlBarUi.getVisibility() == View.VISIBLE;
	}

	// resets the control bar to it's visible state.
	private void sendShowControlBar() {

		messageHandler.obtainMessage(UiMessage.ShowControlBar.ordinal()).sendToTarget();
	}

	// restart the timeout until the hide control bar runnable is sent (hiding the control bar)
	private void restartHideTimer() {
		// Removing first keeps at most one pending hide, so each call pushes the deadline out by
		// the control bar's timeout instead of stacking hides.
		messageHandler.removeCallbacks(hideControlBarRunnable);
		messageHandler.postDelayed(hideControlBarRunnable, controlBarUi.getHideTimeoutDur());
	}

	protected void sendUpdateUi(boolean streamInfoIsReady, boolean isAd, boolean isVOD) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("isStarting", streamInfoIsReady);
		bundle.putBoolean("isAd", isAd);
		bundle.putBoolean("isVOD", isVOD);
		messageHandler.obtainMessage(UiMessage.UpdateUI.ordinal(), bundle).sendToTarget();
	}

	/**
	 * Unlike the other send methods, this passes the bytes straight to ccUi on the calling thread
	 * rather than through messageHandler, and only while the captions view is showing.
	 */
	protected void sendCc608Caption(byte[] text) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}

		// 608 captions are only passed on while the CC view is showing
		if (ccUi != null && ccUi.isCcShowing()) {
			ccUi.show608Caption(text);
		}
	}

	protected void sendAdMarkers(double[] adMarkers) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putDoubleArray("markers", adMarkers);
		messageHandler.obtainMessage(UiMessage.SetAdMarkers.ordinal(), bundle).sendToTarget();
	}

	/**
	 * Calls videoUi directly, without the closed check or the handler.
	 */
	public void setSelectedTextTrack(int selectedTrack) {
		videoUi.setSelectedTextTrack(selectedTrack);
	}

	protected void sendCcText(String text) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		messageHandler.obtainMessage(UiMessage.NewCC.ordinal(), bundle).sendToTarget();
	}

	protected void sendDelayedLive(boolean isDelayed) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("liveDelayed", isDelayed);
		messageHandler.obtainMessage(UiMessage.SetDelayedLive.ordinal(), bundle).sendToTarget();
	}

	// change the channel title
	protected void sendTitle(String title) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		messageHandler.obtainMessage(UiMessage.SetTitle.ordinal(), bundle).sendToTarget();
	}

	protected void sendIsOnError(boolean isOnError) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("onError", isOnError);
		messageHandler.obtainMessage(UiMessage.SetIsOnError.ordinal(), bundle).sendToTarget();
	}

	protected void sendClearCcText() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		messageHandler.obtainMessage(UiMessage.ClearCCText.ordinal()).sendToTarget();
	}

	protected void sendIsPaused(boolean isPaused) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("isPaused", isPaused);
		messageHandler.obtainMessage(UiMessage.SetIsPaused.ordinal(), bundle).sendToTarget();
	}

	protected void sendHideAdFullScreenButton() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		messageHandler.obtainMessage(UiMessage.HideAdFullScreenButton.ordinal()).sendToTarget();
	}

	protected void sendUpdatePlayIcon(boolean isPlaying) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("isPlaying", isPlaying);
		messageHandler.obtainMessage(UiMessage.UpdatePlayIcon.ordinal(), bundle).sendToTarget();
	}

	// hides the control bar with the fade-out animation
	protected void hideControlBar() {
		hideControlBarWithTest(false);
	}

	protected void sendHideSpinningWheel() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		messageHandler.obtainMessage(UiMessage.HideSpinningWheel.ordinal()).sendToTarget();
	}

	// shows the CC button and reports that closed captions are available
	protected void sendCcAvailable() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		messageHandler.obtainMessage(UiMessage.OnCCAvailable.ordinal()).sendToTarget();
		SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_CC_AVAILABLE, null);
	}

	protected void autoHideControlBarDefault() {
		// The same toggle without test mode, so hiding uses the normal fade.
		autoHideControlBar(false);
	}
	protected void sendStartPlaying() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		// Both messages are queued in this order, so the error overlay is hidden before the
		// control bar switches to playing.
		sendIsOnError(false);
		messageHandler.obtainMessage(UiMessage.SetStartPlaying.ordinal()).sendToTarget();
	}

	// make the video surface black
	protected void sendShowBlackScreen() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		messageHandler.obtainMessage(UiMessage.ShowBlackScreen.ordinal()).sendToTarget();
	}

	// shows the spinning wheel
	protected void sendShowSpinningWheel() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		messageHandler.obtainMessage(UiMessage.ShowSpinningWheel.ordinal()).sendToTarget();
	}

	protected void sendSeekProgress(int seekProgress) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		// Values outside 0 to 100 are dropped without any message, e.g. 150 or -1.
		if (seekProgress >= 0 && seekProgress <= 100) {
			Bundle bundle = new Bundle();
			bundle.putInt("progress", seekProgress);
			messageHandler.obtainMessage(UiMessage.SetSeekProgress.ordinal(), bundle).sendToTarget();
		}
	}

	// UI updates are handed to the UI thread via messageHandler.
	@Override
	public boolean handleEvent(PlayerEvents.AdEvent2 adEvent2, Bundle data) {
		// Always returns false, whichever branch runs.
		if (adEvent2 == PlayerEvents.AdEvent2.REQUEST_CC_PRINT_TO_TEXTBOX) {
			// The first caption also counts as proof that captions exist, so the CC button is
			// offered even if EVENT_CC_AVAILABLE never arrives.
			if (!ccAvailable) {
				sendCcAvailable();
			}
			ccAvailable = true;
			// is608 chooses between a raw byte payload passed on directly and a string that goes
			// through the NewCC message.
			boolean is608 = data.getBoolean("is608");
			if (is608) {
				byte[] ccTexts = data.getByteArray("caption");
				sendCc608Caption(ccTexts);
			} else {
				String ccText = data.getString("caption");
				sendCcText(ccText);
			}
		} else if (adEvent2 == PlayerEvents.AdEvent2.SHOW_BLACK_SCREEN) {
			if (isClosed()) {
				Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
				return false;
			}
			sendShowBlackScreen();
		} else if (adEvent2 == PlayerEvents.AdEvent2.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
			sendClearCcText();
		} else if (adEvent2 == PlayerEvents.AdEvent2.EVENT_STREAM_BEACON) {
			String channelTitle = data.getString("title");
			sendTitle(channelTitle);
		} else if ((adEvent2 == PlayerEvents.AdEvent2.REQUEST_GO_LIVE) || (adEvent2 == PlayerEvents.AdEvent2.REQUEST_RESTART_VIDEO_SESSION)) {
			sendDelayedLive(false);
		} else if (adEvent2 == PlayerEvents.AdEvent2.EVENT_INCOMING_VAST_AD) {
			UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
			boolean isTvUIMode = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
			boolean isAdIconSolutionSelected = JalvilixConfig.getInstance().sdkConfig.vastAdIconsEnabled;
			// If the icon option is off in the config, or the device is in television UI mode, no
			// icon is shown and only a warning is logged.
			if (!isAdIconSolutionSelected || isTvUIMode) {
				Logger.logWarning("PlayerUI Manager", "VAST Ad Icons are not supported on Android TV.");
			} else {
				String vastJson = data.getString("vast");
				try {
					JSONObject json = new JSONObject(vastJson);
					if (json.has("icons")) {
						JSONArray icons = json.getJSONArray("icons");
						// Posts one ShowWhyThisAdButton per qualifying icon, so two icons that
						// both have data and clicks.clickThrough give two messages, each
						// publishing the icon event.
						for (int i = 0; i < icons.length(); ++i) {
							JSONObject icon = icons.getJSONObject(i);
							if (icon.has("data") && icon.has("clicks") && icon.getJSONObject("clicks").has("clickThrough")) {
								messageHandler.obtainMessage(UiMessage.ShowWhyThisAdButton.ordinal(), null).sendToTarget();
							}
						}
					}
				} catch (JSONException e) {
					// The log entry includes the raw VAST string after the parser's message.
					String errorMsg = "Unable to parse vast json: " + e.getLocalizedMessage() + "\t\t" + vastJson;
					Logger.logError("PlayerUI Manager", errorMsg);
				}
			}
		} else if (adEvent2 == PlayerEvents.AdEvent2.EVENT_AD_COMPLETE) {
			// Queues HideWhyThisAdButton when the ad completes.
			messageHandler.obtainMessage(UiMessage.HideWhyThisAdButton.ordinal(), null).sendToTarget();
		} else if (adEvent2 == PlayerEvents.AdEvent2.EVENT_CC_AVAILABLE) {
			// CC availability only needs to be shown once until the next reset.
			if (!ccAvailable) {
				sendCcAvailable();
			}
			ccAvailable = true;
		}

		return false;
	}

	@Override
	public boolean onPlayerEvent(PlaybackEvent playbackEvent, Bundle data) {
		// Always returns false; if closed, nothing is queued.
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return false;
		}

		// note: All calls to updating the UI in here should go through this class' messageHandler - which ultimately leads
		// to asynchronous commands being executed in handleMessage().
		if (playbackEvent == PlaybackEvent.VIDEO_PREPARED) {
			// A prepared stream starts not delayed and with no leftover captions.
			sendDelayedLive(false);
			sendClearCcText();
		} else if (playbackEvent == PlaybackEvent.VIDEO_PAUSED) {
			// Pausing marks live as delayed and shows the play overlay.
			sendDelayedLive(true);
			sendIsPaused(true);
		} else if (playbackEvent == PlaybackEvent.VIDEO_STARTED) {
			// resets the UI elements to the play state when media playback starts up again.
			sendUpdateUi(true, data.getBoolean("curIsAd"), data.getBoolean("curIsVod"));
			sendIsOnError(false);
			sendIsPaused(false);
			// A missing curIsVod reads as false, which selects LIVE.
			sendPlaybackMode(data.getBoolean("curIsVod") ? JalvilixControlBarUI.PlaybackMode.VOD : JalvilixControlBarUI.PlaybackMode.LIVE);
		} else if (playbackEvent == PlaybackEvent.VIDEO_RESUMED) {
			sendIsPaused(false);
		} else if (playbackEvent == PlaybackEvent.VIDEO_ENDED) {
			// These messages are handled in this order: blank title, black surface, bar hidden,
			// wheel hidden, play icon off, captions cleared. The ad full-screen button is hidden
			// only when the item that ended was an ad.
			sendTitle("");
			sendShowBlackScreen();
			hideControlBar();
			sendHideSpinningWheel();
			sendUpdatePlayIcon(false);
			sendClearCcText();
			if (data.getBoolean("curIsAd")) {
				sendHideAdFullScreenButton();
			}
		} else if (playbackEvent == PlaybackEvent.VIDEO_PLAYBACK_ERROR) {
			boolean canRetry = data.getBoolean("canRetry");
			// Retryable errors show no overlay; the error overlay appears only when no retry is
			// possible.
			if (!canRetry) {
				sendIsOnError(true);
			}
		} else if (playbackEvent == PlaybackEvent.VIDEO_BUFFERING_STARTED) {
			sendShowSpinningWheel();
		} else if (playbackEvent == PlaybackEvent.VIDEO_BUFFERING_COMPLETED){
			// Reuses the UpdateUI path, which hides the spinning wheel and restores buttons for
			// the current item.
			sendUpdateUi(true, data.getBoolean("curIsAd"), data.getBoolean("curIsVod"));
		} else if (playbackEvent == PlaybackEvent.STREAMINFO_ADPOD_LIST) {
			double[] adMarkers = data.getDoubleArray("adlist");
			sendAdMarkers(adMarkers);
		} else if (playbackEvent == PlaybackEvent.STREAMINFO_AD_STARTED) {
			// Ad and content start force isAd to true or false instead of reading curIsAd from the
			// data.
			sendUpdateUi(true, true, data.getBoolean("curIsVod"));
		} else if (playbackEvent == PlaybackEvent.STREAMINFO_CONTENT_STARTED) {
			sendUpdateUi(true, false, data.getBoolean("curIsVod"));
		} else if (playbackEvent == PlaybackEvent.VIDEO_PLAYHEAD) {
			long position = data.getLong("position");
			long duration = data.getLong("duration");
			// The long product cannot overflow int and the duration guard avoids division by zero:
			// position 45000 and duration 180000 give 4500000 / 180000 = 25. The times are sent
			// even when the guard fails, e.g. duration 0.
			if (position >= 0 && duration > 0) {
				int progress = (int) (position * 100 / duration);
				sendSeekProgress(progress);
			}
			sendVodTimes(position, duration);
		}
		else if (playbackEvent == PlaybackEvent.VIDEOVIEW_SIZE_CHANGED){
			// Copies only the width and height into a new Bundle for the SetVideoSize branch.
			Bundle b = new Bundle();
			b.putInt("width",data.getInt("width"));
			b.putInt("height",data.getInt("height"));
			messageHandler.obtainMessage(UiMessage.SetVideoSize.ordinal(), b).sendToTarget();
		}
		else if (playbackEvent == PlaybackEvent.CHROMECAST_CONNECTED) {
			// After a cast session connects, the spinning wheel is hidden.
			sendHideSpinningWheel();
		}

		return false;
	}

	// called from both the JalvilixControlBarUI *AND* JalvilixVideoUI!
	@Override
	public void onUiEvent(UiAction uiActionEvent, Bundle data) {

		// If closed, the method returns before the hide timer is restarted.
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}

		if (uiActionEvent == UiAction.PLAY_BUTTON_CLICK) {
			SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_TOGGLE_PP, null);
		} else if (uiActionEvent == UiAction.VIDEO_VIEW_CLICK) {
			reportTabbedClick(data);
		} else if (uiActionEvent == UiAction.VIDEO_VIEW_ENTER_KEY_PRESS) {
			// Enter with the bar hidden turns auto-hide off and shows it, so it stays until the
			// next Enter; with the bar visible it hides it and turns auto-hide back on.
			// setAutoHide runs on the calling thread, before the queued show message.
			reportTabbedClick(data);
			if (controlBarUi.getVisibility() != View.VISIBLE) {
				controlBarUi.setAutoHide(false);
				sendShowControlBar();
			} else {
				hideControlBar();
				controlBarUi.setAutoHide(true);
			}
		} else if (uiActionEvent == UiAction.WHY_THIS_AD_CLICK) {
			SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED, null);
		} else if (uiActionEvent == UiAction.OVERLAY_BUTTON_CLICK) {

			// the overlay button only toggles pause/play while the play overlay is showing
			if (videoUi.isOverlayButtonShowing(PlayerLayout.PlaybackState.PLAY)){
				SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_TOGGLE_PP, null);
			}

		} else if (uiActionEvent == UiAction.CC_BUTTON_CLICK) {
			// The widget data is nested under the key bundle, the layout the CC branches of
			// handleMessage read.
			Bundle bundle = new Bundle();
			bundle.putBundle("bundle", data);
			Message msg = messageHandler.obtainMessage(UiMessage.CcSelectionDialogOpen.ordinal(),bundle);
			msg.sendToTarget();
		} else if (uiActionEvent == UiAction.CC_TRACK_SELECTED) {
			// An empty Bundle is attached although the SetCCActive and SetCCInactive branches read
			// no payload.
			Message msg = messageHandler.obtainMessage(UiMessage.SetCCActive.ordinal(), new Bundle());
			msg.sendToTarget();
			
		} else if (uiActionEvent == UiAction.CC_TRACK_SELECTED_NONE) {
			Message msg = messageHandler.obtainMessage(UiMessage.SetCCInactive.ordinal(), new Bundle());
			msg.sendToTarget();
		} else if (uiActionEvent == UiAction.CC_TRACK_SELECTED_BY_USER) {
			// The data goes through unchanged; the SetCCByUser branch reads selectedTextTrackIndex
			// from it.
			Message msg = messageHandler.obtainMessage(UiMessage.SetCCByUser.ordinal(), data);
			msg.sendToTarget();
		} else if (uiActionEvent == UiAction.CC_SETTINGS_OPEN) {
			ccUi.openSettings();
		} else if (uiActionEvent == UiAction.SEEK_REQUEST) {
			SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_SEEK, data);
		} else if (uiActionEvent == UiAction.FULLSCREEN_BUTTON_CLICK) {
			Message msg = messageHandler.obtainMessage(UiMessage.FULLSCREEN_BUTTON_CLICK.ordinal(), null);
			msg.sendToTarget();
		} else if (uiActionEvent == UiAction.GO_LIVE_REQUEST) {
			SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.REQUEST_GO_LIVE, data);
		} else if (uiActionEvent == UiAction.DIALOG_DISMISSED) {
			SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_DIALOG_DISMISSED, data);
		} else if (uiActionEvent == UiAction.SWIPE) {
			SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEOVIEW_SWIPED, data);
		} else if (uiActionEvent == UiAction.SET_BITRATE_REQUEST) {
			// A missing bitrate logs as 0; the data goes on as it is.
			Logger.logDebug("PlayerUI Manager", "Bitrate set to " + data.getInt("bitrate"));
			SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.SET_BITRATE, data);
		}

		// Every action, including ones matched by no branch, restarts the timer, so any
		// interaction delays auto-hide; the runnable still does nothing while autoHide is off.
		restartHideTimer();
	}

	@Override
	public void close() {
		// reset() must run before super.close(), while isClosed() is still false, or its guard
		// would skip clearing ccAvailable and queuing ResetComponent.
		reset();
		super.close();

		// Clearing after 100 ms lets messages already queued, such as ResetComponent, run first,
		// then drops everything left, including any pending control bar hide.
		messageHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				messageHandler.removeCallbacksAndMessages(null);
			}
		}, 100);
		// With context null, queued show and hide animation branches do nothing.
		context = null;
	}

	@Override
    public void reset() {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
        }
		// Clearing the flag lets the next stream announce caption availability again.
		ccAvailable = false;
        messageHandler.obtainMessage(UiMessage.ResetComponent.ordinal()).sendToTarget();
    }

	public void setRendererTrackSelection(int type, t trackSelection) {
		// Passes the arguments to videoUi directly, without the closed check or the handler.
		videoUi.applyTrackOverride(type, trackSelection);
	}

	/**
	 * Called for every playhead event, so times are sent even when the progress guard rejected
	 * them.
	 */
	protected void sendVodTimes(long position, long duration) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putLong("current", position);
		bundle.putLong("duration", duration);
		messageHandler.obtainMessage(UiMessage.SetVODTimes.ordinal(), bundle).sendToTarget();
	}

	protected void reportTabbedClick(Bundle controlBarClickedView) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		// The clicked-view bundle goes out unchanged with the VIDEOVIEW_TABBED event.
		SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEOVIEW_TABBED, controlBarClickedView);

	}

	protected void sendPlaybackMode(JalvilixControlBarUI.PlaybackMode playbackMode) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle bundle = new Bundle();
		// Sent as an ordinal and rebuilt with fromIndex in the SetMode branch.
		bundle.putInt("mode", playbackMode.ordinal());
		messageHandler.obtainMessage(UiMessage.SetMode.ordinal(), bundle).sendToTarget();
	}

	public void updateTrackSelection(t trackSelection) {
		// Calls videoUi directly, without the closed check or the handler.
		videoUi.showTrackSelectionFragment(trackSelection);
	}

	protected void onTitleUpdate(String title) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
	}

	protected void sendYesNoDialog(String message, Bundle bundle) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		Bundle b = new Bundle();
		// The ShowYesNoDialog branch reads these two keys; it passes the nested bundle on to the
		// dialog.
		b.putString("message", message);
		b.putBundle("bundle", bundle);
		messageHandler.obtainMessage(UiMessage.ShowYesNoDialog.ordinal(), b).sendToTarget();
	}

	// toggles the control bar's visibility when auto-hide is enabled.
	protected void autoHideControlBar(boolean isTest) {
		if (isClosed()) {
			Logger.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
			return;
		}
		// Does nothing while auto-hide is off; isTest is passed on so tests skip the fade.
		if (!controlBarUi.getAutoHide()) {
			return;
		}

		if (isControlBarVisible()) {
			hideControlBarWithTest(isTest);
		} else {
			sendShowControlBar();
		}
	}
}
