package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvilix.androidsdk.DrawableIds;
import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.SdkSettings;
import com.jalvilix.androidsdk.player.PlayerLayout.ButtonIcon;
import com.jalvilix.androidsdk.player.PlayerLayout.ControlButton;
import com.jalvilix.androidsdk.player.PlayerLayout.VerticalPosition;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Task;
import com.jalvilix.androidsdk.util.TimeFormatter;
import com.jalvilix.androidsdk.util.UiListener;
import com.jalvilix.androidsdk.util.UiListener.UiAction;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents the control bar overlaid on the player.
 */
public class JalvilixControlBarUI extends RelativeLayout implements View.OnClickListener, SeekBarView.SeekBarListener {
    /**
     * Attempting to tap "Go LIVE" within this time threshold will be ignored.
     */
    private static final long GO_LIVE_DEBOUNCE_MILLIS = 4000L;

    private Context context;
    private RelativeLayout controlBar;
    private RelativeLayout topBarHolder;
    private RelativeLayout bottomBarHolder;
    private View topBarBackground;
    private View bottomBarBackground;
    private TextView videoTitleView;

    // true if we auto populate the video title received
    // from the player
    private boolean autoTitle;
    private ArrayList<ControlButton> leftAlignedButtons;
    private ArrayList<ControlButton> rightAlignedButtons;
    private View buttonViews[];
    /**
     * One flag per ControlButton, indexed by ordinal.
     */
    private boolean buttonActive[];
    private Drawable buttonDrawables[];
    private UiListener listener;
    private Task interactionListener;
    private long duration;

	/**
	 * Playing state determines whether pause or play button is shown.
	 */
	private boolean playing = false;

    private boolean autoHide;
    /**
     * -1 lets the first Go LIVE tap through the debounce check.
     */
    private long lastGoLiveRequest = -1L;
    // amount of time to automatically hide the control bar after showing
    private int hideTimeoutDuration = 2500;

    // used to completely hide the player controls
    private boolean hidden = false;

	/**
	 * These must be color strings Color.parseColor accepts.
	 */
	private String liveTextColor = "#FFFFFF";
	private String delayedLiveTextColor = "#FFFFFF";
	private String liveText = "LIVE";
	private String delayedLiveText = "Go LIVE";
    private VerticalPosition videoTitlePosition = VerticalPosition.TOP;

    public JalvilixControlBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(LayoutIds.control_bar, null);
        controlBar = (RelativeLayout) view.findViewById(ResourceIds.controlBar);
        topBarHolder = (RelativeLayout) view.findViewById(ResourceIds.topBarHolder);
        bottomBarHolder = (RelativeLayout) view.findViewById(ResourceIds.bottomBarHolder);
        topBarBackground = view.findViewById(ResourceIds.topBarBackground);
        bottomBarBackground = view.findViewById(ResourceIds.bottomBarBackground);
        videoTitleView = (TextView) view.findViewById(ResourceIds.videoTitle);

        // initialize button icons
		buttonDrawables = new Drawable[ButtonIcon.values().length];
        buttonDrawables[ButtonIcon.PLAY.ordinal()] = this.getResources().getDrawable(DrawableIds.play);
        buttonDrawables[ButtonIcon.PAUSE.ordinal()] = this.getResources().getDrawable(DrawableIds.pause);
        buttonDrawables[ButtonIcon.CC_ON.ordinal()] = this.getResources().getDrawable(DrawableIds.captions_selected);
        buttonDrawables[ButtonIcon.CC_OFF.ordinal()] = this.getResources().getDrawable(DrawableIds.captions);
        buttonDrawables[ButtonIcon.BITRATE.ordinal()] = this.getResources().getDrawable(DrawableIds.settings);
        buttonDrawables[ButtonIcon.BITRATE_ON.ordinal()] = this.getResources().getDrawable(DrawableIds.settings_selected);
        buttonDrawables[ButtonIcon.FULLSCREEN_ON.ordinal()] = this.getResources().getDrawable(DrawableIds.fullscreen);
        buttonDrawables[ButtonIcon.FULLSCREEN_OFF.ordinal()] = this.getResources().getDrawable(DrawableIds.fullscreen_none);
        // Null seek bar icons mean the SeekBarView keeps its own drawables. updateButtonImages
        // only applies non-null ones.
        buttonDrawables[ButtonIcon.SEEKBAR_PROGRESS.ordinal()] = null;
        buttonDrawables[ButtonIcon.SEEKBAR_THUMB.ordinal()] = null;
        // Sized by ControlButton count. MEDIA_ROUTE has no view in the layout and stays null until
        // created or set.
        buttonViews = new View[ControlButton.values().length];

        // assign the right button views
        buttonViews[ControlButton.PLAY.ordinal()] = view.findViewById(ResourceIds.playToggle);
        buttonViews[ControlButton.FULLSCREEN.ordinal()] = view.findViewById(ResourceIds.fullscreenButton);
        buttonViews[ControlButton.GO_LIVE.ordinal()] = view.findViewById(ResourceIds.liveButton);
        buttonViews[ControlButton.CC.ordinal()] = view.findViewById(ResourceIds.closedCaptionButton);
		buttonViews[ControlButton.CHANNEL_TITLE.ordinal()] = view.findViewById(ResourceIds.channelTitle);
		buttonViews[ControlButton.TOTAL_TIME.ordinal()] = view.findViewById(ResourceIds.videoTime);
        buttonViews[ControlButton.SEEKBAR.ordinal()] = view.findViewById(ResourceIds.seekBar);

        // create array mapping to whether or not each button is active
        buttonActive = new boolean[ControlButton.values().length];
        for (int i = 0; i < buttonActive.length; i++) {
            buttonActive[i] = false;
        }
        // Only FULLSCREEN starts active. The icon reflects this from the first updateButtonImages
        // call, since none is made here.
        buttonActive[ControlButton.FULLSCREEN.ordinal()] = true;

        // default to auto-populate player video titles
        autoTitle = true;

        // default to autoHide
        autoHide = true;

        // Inflated with a null root, so the layout root's layout_ attributes are not applied when
        // it is added here.
        this.addView(view);

        // Connect SeekBar listener
		((SeekBarView) buttonViews[ControlButton.SEEKBAR.ordinal()]).setJalvilixSeekBarUIListener(this);

        // assign default button order (rightAligned and leftAligned)
        leftAlignedButtons = new ArrayList<ControlButton>();
        leftAlignedButtons.add(ControlButton.PLAY);

        rightAlignedButtons = new ArrayList<ControlButton>();
        rightAlignedButtons.add(ControlButton.FULLSCREEN);
        rightAlignedButtons.add(ControlButton.GO_LIVE);
        rightAlignedButtons.add(ControlButton.CC);
		rightAlignedButtons.add(ControlButton.CHANNEL_TITLE);
		rightAlignedButtons.add(ControlButton.TOTAL_TIME);

        // Null views, such as MEDIA_ROUTE, are skipped. Every other view, including the seek bar
        // and text views, gets this as its click listener.
        for (ControlButton btn : ControlButton.values()) {
			View buttonView = buttonViews[btn.ordinal()];
			if (buttonView != null) {
				buttonView.setOnClickListener(this);
				buttonView.setVisibility(View.VISIBLE);
			}
        }

        // Must run after the alignment lists are built and the views made visible.
        relayoutButtons();
    }

    private void notifyListener(UiAction action, Bundle data) {
        if (action == null) {
            return;
        }
        // Without a listener, events are dropped.
        if (listener != null)
            listener.onUiEvent(action, data);
    }

	private void updateGoLiveButton(String text, int color) {
        SpannableString spannableString = new SpannableString(text);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Bold spans the whole text. Flags 0 use the default span behaviour.
        spannableString.setSpan(boldSpan, 0, spannableString.length(), 0);

		((Button) buttonViews[ControlButton.GO_LIVE.ordinal()]).setText(spannableString);
		((Button) buttonViews[ControlButton.GO_LIVE.ordinal()]).setTextColor(color);
	}

	/**
	 * Lay out the visible right aligned and left aligned buttons in a row.
	 * The first visible button of each group is aligned with the parent's
	 * edge, every following one is placed next to the previous one.
	 */
    private void relayoutButtons() {
        View lastRightAlignedView = null;

        // 1. Lay out right aligned buttons
        for (ControlButton btn : rightAlignedButtons) {
            View button = buttonViews[btn.ordinal()];

            // Ignore button if not visible
            if (button.getVisibility() == View.VISIBLE) {
                LayoutParams rlParams = (LayoutParams) button.getLayoutParams();

                // Reset alignment
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rlParams.addRule(RelativeLayout.RIGHT_OF, 0);

				// Reset margins
				rlParams.leftMargin = 0;
				// getDimension returns pixels, and dividing by density yields the dp count, which
				// is then used as pixels. Example: 8dp at density 2 gives 16 / 2 = 8 px.
				rlParams.rightMargin = (int) (getResources().getDimension(SdkSettings.control_bar_margin_between_views) / getResources().getDisplayMetrics().density);

                // Only the first visible button anchors to the parent edge and uses the corner
                // margin. It must also drop any LEFT_OF left from an earlier pass.
                if (lastRightAlignedView == null) {
					rlParams.addRule(RelativeLayout.LEFT_OF, 0);
                    rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rlParams.rightMargin = (int) (getResources().getDimension(SdkSettings.control_bar_margin_between_corner) / getResources().getDisplayMetrics().density);
                }
                else {
					// This relies on the inflated views having ids. A view with no id would
					// produce a rule that anchors to nothing.
					rlParams.addRule(RelativeLayout.LEFT_OF, lastRightAlignedView.getId());
                }

                button.setLayoutParams(rlParams);
                button.requestLayout();

                lastRightAlignedView = button;
            }
        } // done with right aligned

        // 2. Lay out left aligned buttons
        View lastLeftAlignedView = null;
        for (ControlButton btn : leftAlignedButtons) {
            View button = buttonViews[btn.ordinal()];

            if (button.getVisibility() == View.VISIBLE) {
				LayoutParams rlParams = (LayoutParams) button.getLayoutParams();

				// Reset alignment
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				rlParams.addRule(RelativeLayout.LEFT_OF, 0);

				// Reset margins
				rlParams.rightMargin = 0;
				rlParams.leftMargin = (int) (getResources().getDimension(SdkSettings.control_bar_margin_between_views) / getResources().getDisplayMetrics().density);

				// This mirrors the right-aligned pass, with LEFT and RIGHT swapped.
				if (lastLeftAlignedView == null) {
					rlParams.addRule(RelativeLayout.RIGHT_OF, 0);
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rlParams.leftMargin = (int) (getResources().getDimension(SdkSettings.control_bar_margin_between_corner) / getResources().getDisplayMetrics().density);
				}
				else {
					rlParams.addRule(RelativeLayout.RIGHT_OF, lastLeftAlignedView.getId());
				}

				button.setLayoutParams(rlParams);
				button.requestLayout();

				lastLeftAlignedView = button;
            }
        }

        // Propagate RelativeLayout to full control bar
        controlBar.requestLayout();
    }

    /**
     * Only PLAY, CC and FULLSCREEN icons and the seek bar drawables depend on state. Active flags
     * of other buttons have no visual effect.
     */
    private void updateButtonImages() {
        // toggle between play and pause
        if (playing) {
            ((ImageButton) buttonViews[ControlButton.PLAY.ordinal()]).setImageDrawable(buttonDrawables[ButtonIcon.PAUSE.ordinal()]);
        }
        else {
            ((ImageButton) buttonViews[ControlButton.PLAY.ordinal()]).setImageDrawable(buttonDrawables[ButtonIcon.PLAY.ordinal()]);
        }

        // toggle CC based on active
        if (buttonActive[ControlButton.CC.ordinal()]) {
            ((ImageButton) buttonViews[ControlButton.CC.ordinal()]).setImageDrawable(buttonDrawables[ButtonIcon.CC_ON.ordinal()]);
        }
        else {
            ((ImageButton) buttonViews[ControlButton.CC.ordinal()]).setImageDrawable(buttonDrawables[ButtonIcon.CC_OFF.ordinal()]);
        }

        // toggle FULLSCREEN based on active
        if (buttonActive[ControlButton.FULLSCREEN.ordinal()]) {
            ((ImageButton) buttonViews[ControlButton.FULLSCREEN.ordinal()]).setImageDrawable(buttonDrawables[ButtonIcon.FULLSCREEN_ON.ordinal()]);
        }
        else {
            ((ImageButton) buttonViews[ControlButton.FULLSCREEN.ordinal()]).setImageDrawable(buttonDrawables[ButtonIcon.FULLSCREEN_OFF.ordinal()]);
        }

        // Update seekbar images if they are set
		SeekBarView sb = (SeekBarView) buttonViews[ControlButton.SEEKBAR.ordinal()];
        if (buttonDrawables[ButtonIcon.SEEKBAR_PROGRESS.ordinal()] != null) {
            sb.setProgressDrawable(buttonDrawables[ButtonIcon.SEEKBAR_PROGRESS.ordinal()]);
        }
        if (buttonDrawables[ButtonIcon.SEEKBAR_THUMB.ordinal()] != null) {
            sb.setThumbDrawable(buttonDrawables[ButtonIcon.SEEKBAR_THUMB.ordinal()]);
        }
    }

    /**
     * Seek bar listener methods from SeekBarListener
     */
    @Override
	public void onSeekProgressChanged(float progress) {
		// The cast binds to progress only, so the fractional percent is dropped before
		// multiplying. Example: 42.7 with duration 600000 gives 42 * 600000 / 100 = 252000. The
		// product is long arithmetic, so the int cast cannot overflow it.
		long newSeekPosition = ((int) progress * duration) / (long) 100;
		updateTimeDisplay(newSeekPosition, duration);

		notifyListener(UiAction.UI_INTERRACT, null);
	}

    /*
     * Notify listener when user has seeked
     */
    @Override
	public void onSeekRequested(float newPercentagePosition) {
        // cap the position just below the end
		if (newPercentagePosition >= 99.5) {
			newPercentagePosition = 99.5f;
        }
        Bundle data = new Bundle();
		// The product is computed in float and then truncated to long. Example: 100 percent of
		// 600000 is capped at 99.5 and sends 597000.
		data.putLong("seekPosition", (long) (duration * (newPercentagePosition / 100f)));
        notifyListener(UiAction.SEEK_REQUEST, data);
	}

    @Override
    public void onSeekInteraction() {
        // User is interacting with the seek bar
		notifyListener(UiAction.UI_INTERRACT, null);

    }

    /**
     * Check if the control bar should automatically hide after displaying.
     * 
     * @return true if auto hide is enabled
     */
    protected boolean getAutoHide() {
        return autoHide;
    }

    /**
     * Access the bottom bar holder of the control bar.
     * 
     * @return View for bottom of ui
     */
    public View getBottomView() {
        Logger.logDebug("JalvilixControlBar",
                "JalvilixControlBarUI::getBottomView: " + (bottomBarHolder == null));
        return bottomBarHolder;
    }

    /**
     * Access the amount of time before auto hiding the player controls.
     * 
     * @return hide timeout duration in milliseconds
     */
    protected int getHideTimeoutDur() {
        return hideTimeoutDuration;
    }

    protected MediaRouteButton getMediaRouteButton() {
        // Created lazily on first access and added INVISIBLE to the top bar. Later calls return
        // the same instance.
        MediaRouteButton button = (MediaRouteButton) buttonViews[ControlButton.MEDIA_ROUTE.ordinal()];
        if (button == null) {
            button = new MediaRouteButton(context);

            // Top right corner, 10 margin from edges
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp.
            rlParams.topMargin = 10;
            rlParams.rightMargin = 10;
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            button.setLayoutParams(rlParams);

            button.setVisibility(View.INVISIBLE);
            button.setBackgroundColor(Color.WHITE);

            // Manually add new button to UI
            topBarHolder.addView(button);
            buttonViews[ControlButton.MEDIA_ROUTE.ordinal()] = button;
        }
        return button;
    }

    public boolean getShouldShowCCButton() {
        return shouldShowCCButton;
    }

    private boolean shouldShowCCButton = true;

    /**
     * Access the top view for the full control bar. May be used to indicate to
     * a subclass what ui should be hidden and when.
     * 
     * @return top bar view for the control bar.
     */
    public View getTopView() {
        Logger.logDebug("JalvilixControlBar",
                "JalvilixControlBarUI::getTopView: " + (topBarHolder == null));
        return topBarHolder;
    }

    /**
     * Reset all UI elements related to live, cc_track, and video title.
     */
    protected void resetLiveState() {
        // reset delayed live if necessary
        setDelayedLive(false);
        // clear video title (of live channel name)
        videoTitleView.setText("");
        // hide closed captioning button
        setButtonVisibility(ControlButton.CC, View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // react to user pressing buttons
        UiAction action = null;
        Bundle data = null;

        // Respond to button type
		if (v == buttonViews[ControlButton.PLAY.ordinal()]) {
            // Play/Pause button
            action = UiAction.PLAY_BUTTON_CLICK;
		} else if (v == buttonViews[ControlButton.GO_LIVE.ordinal()]) {
            // Go LIVE button
            long now = new Date().getTime();
            // The first tap always passes because lastGoLiveRequest starts at -1. After an
            // accepted tap, taps within the next 4000 ms are dropped. Dropped taps do not move the
            // window: accepted at 10000, ignored at 12000, next accepted only after 14000.
            if (now - lastGoLiveRequest > GO_LIVE_DEBOUNCE_MILLIS) {
                action = UiAction.GO_LIVE_REQUEST;
                // store last button press
                lastGoLiveRequest = now;
            }
            else {
                // otherwise, ignore it
                Logger.logDebug("JalvilixControlBar", "Go live request ignored.");
            }
		} else if (v == buttonViews[ControlButton.CC.ordinal()]) {
            // CC button
            action = UiAction.CC_BUTTON_CLICK;
            // this click was initiated by user
            data = new Bundle();
            // Marks the CC toggle as user initiated, as opposed to one triggered by the player.
            data.putBoolean("fromUser", true);
		} else if (v == buttonViews[ControlButton.FULLSCREEN.ordinal()]) {
            // FULLSCREEN
            action = UiAction.FULLSCREEN_BUTTON_CLICK;
        }

        // A null action returns inside notifyListener. Ignored Go LIVE taps and clicks on views
        // with no action, such as the seek bar or time text, therefore send no event but still
        // reach interactionListener below.
        notifyListener(action, data);

        // This runs on every click, including ignored ones, so any tap counts as interaction for
        // the auto-hide delay.
        if (interactionListener != null)
            interactionListener.execute();
    }

    protected void setAdMarkers(double markers[]) {
        // attach the ad real locations to the seekbar
		SeekBarView seekBar = (SeekBarView) buttonViews[ControlButton.SEEKBAR.ordinal()];
        seekBar.setAdMarkers(markers);
    }

    /**
     * Sets if the ui should automatically hide for live playback
     * 
     * @param autoHide
     *            true if ui should auto-hide, false otherwise
     */
    public void setAutoHide(boolean autoHide) {
        Logger.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setAutoHide: " + autoHide);
        this.autoHide = autoHide;
        notifyListener(UiAction.CONTROL_BAR_AUTO_HIDE_CHANGED, null);
    }

    /**
     * Set whether video title should auto populate or not.
     * 
     * @param autoTitle
     *            true auto populate enabled, false otherwise
     */
    public void setAutoTitle(boolean autoTitle) {
        Logger.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setAutoTitle: " + autoTitle);
        this.autoTitle = autoTitle;
    }

    public void setChannelTitle(String title) {
        Logger.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setChannelTitle: " + title);
        ((TextView) buttonViews[ControlButton.CHANNEL_TITLE.ordinal()]).setText(title);

        // Channel Title view hidden if null or empty string
		if (title != null && title.length() > 0) {
			// This sets visibility directly rather than through setButtonVisibility. An empty
			// title therefore stays INVISIBLE, not GONE, keeps its slot, and triggers no relayout.
			buttonViews[ControlButton.CHANNEL_TITLE.ordinal()].setVisibility(View.VISIBLE);
        }
        else {
			buttonViews[ControlButton.CHANNEL_TITLE.ordinal()].setVisibility(View.INVISIBLE);
        }
    }

    protected void setDelayedLive(boolean isLiveDelayed) {
        String text;
        String color;

		// Grab appropriate values based on live state
        if (isLiveDelayed) {
			text = delayedLiveText;
			color = delayedLiveTextColor;
        }
        else {
			text = liveText;
			color = liveTextColor;
        }

		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
		// color fields must stay in a form it accepts.
		updateGoLiveButton(text, Color.parseColor(color));
	}

    /**
     * Manually hide the control bar.
     * 
     * @param hidden
     *            if true, control bar will disappear
     */
    public void setHidden(boolean hidden) {
        Logger.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setHidden: ");
        this.hidden = hidden;
        // Manually propagate visibility for full control bar
        if (hidden)
            setVisibility(View.INVISIBLE);
    }

    /**
     * Set amount of time the controls will be displayed before automatically
     * being hidden.
     * 
     * @param hideTimeoutMillis
     *            milliseconds to wait before auto hiding the controls
     */
    public void setHideTimeoutDur(int hideTimeoutMillis) {
        Logger.logDebug("JalvilixControlBar",
                "JalvilixControlBarUI::setHideTimeoutDur: " + hideTimeoutMillis);
        this.hideTimeoutDuration = hideTimeoutMillis;
    }

    /**
     * Set the task to be executed as the user interacts with the ui such that
     * we can delay auto-hide
     * 
     * @param InteractionListener
     *            task executed after each button click
     */
    public void setInteractionListener(Task InteractionListener) {
        Logger.logDebug("JalvilixControlBar",
                "JalvilixControlBarUI::setInteractionListener: " + (InteractionListener == null));
        this.interactionListener = InteractionListener;
    }

    /**
     * Add the listener to notify when UI events occur. If a listener is already
     * added, it will be replaced with the latest one added.
     * 
     * @param listener
     *            listener receiving the UI events
     */
    protected void setListener(UiListener listener) {
        this.listener = listener;
    }

    /**
     * Replace the media route button kept by the control bar.
     * 
     * @param button
     *            media route button to use
     */
    public void setMediaRouteButton(MediaRouteButton button) {
        // The replacement is not added to the view tree. Passing null makes the next
        // getMediaRouteButton create and add a new button.
        buttonViews[ControlButton.MEDIA_ROUTE.ordinal()] = button;
    }

    /**
     * Adjust the button availability depending on whether we are in LIVE or OnDemand mode.
     * @param mode
     *            current playback mode
     */
	protected void setPlaybackMode(PlaybackMode mode) {
        // LIVE/VOD ? Adjust button availabilities
		if (mode == PlaybackMode.VOD) {
			setButtonVisibility(ControlButton.GO_LIVE, View.INVISIBLE);
			setButtonVisibility(ControlButton.SEEKBAR, View.VISIBLE);
			setButtonVisibility(ControlButton.TOTAL_TIME, View.VISIBLE);
		}
		else {
			setButtonVisibility(ControlButton.GO_LIVE, View.VISIBLE);
			setButtonVisibility(ControlButton.SEEKBAR, View.INVISIBLE);
			setButtonVisibility(ControlButton.TOTAL_TIME, View.INVISIBLE);
        }

		// This button is always visible
		setButtonVisibility(ControlButton.PLAY, View.VISIBLE);
    }

    /**
     * Refreshes all button images, not only play and pause.
     */
    protected void setPlaying(boolean playing) {
        this.playing = playing;
        updateButtonImages();
    }

    protected void setSeekProgress(int progress) {
		((SeekBarView) buttonViews[ControlButton.SEEKBAR.ordinal()]).setProgress(progress);
    }

    public void setVideoTitlePosition(VerticalPosition position) {
        Logger.logDebug("JalvilixControlBar",
                "JalvilixControlBarUI::setVideoTitlePosition: " + position);
        videoTitlePosition = position;


        // For the parent-alignment verbs, RelativeLayout treats any non-zero value as set and 0 as
        // cleared. A position other than TOP or BOTTOM is stored but leaves the layout rules
        // untouched.
        LayoutParams lp = (LayoutParams)topBarHolder.getLayoutParams();
        if (position == VerticalPosition.TOP) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            topBarBackground.setVisibility(View.VISIBLE);
        }
        else if (position == VerticalPosition.BOTTOM) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // With the title moved to the bottom, the top background is hidden.
            topBarBackground.setVisibility(View.INVISIBLE);
        }
        topBarHolder.setLayoutParams(lp);
    }

    /**
     * While hidden, every visibility request becomes INVISIBLE, including the one from setHidden.
     * Clearing hidden does not show the bar again; a later setVisibility call is needed.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(hidden ? View.INVISIBLE : visibility);
    }

    @Override
    public void startAnimation(Animation animation) {
        // disable animations when the view is hidden
        if (hidden)
            return;
        super.startAnimation(animation);
    }

    /**
     * Is the specified button currently active. Typically this has meaning for
     * toggle enabled buttons.
     * 
     * @param btn
     *            button to check
     * @return true if the button visual state is active, false otherwise
     */
    public boolean isButtonActive(ControlButton btn) {
        Logger.logDebug("JalvilixControlBar", "JalvilixControlBarUI::isButtonActive: " + btn);
        return buttonActive[btn.ordinal()];
    }

    /**
	 * Change the state of the given button for toggle enabled buttons.
	 * 
     * @param btn
     *            button to change
     * @param active
     *            true if the button image should be the active state, false
     *            otherwise
     */
    public void setButtonActive(ControlButton btn, boolean active) {
        Logger.logDebug("JalvilixControlBar",
                "JalvilixControlBarUI::setButtonActive: " + btn + " | " + active);

        // Indexed by ordinal, so this accepts any ControlButton.
        buttonActive[btn.ordinal()] = active;

        updateButtonImages();
    }

    /**
	 * Change the visibility of the specified button.
	 * 
     * @param btn
     *            button to change
     * @param visibility
     *            a constant from android.view.View
     */
    public void setButtonVisibility(ControlButton btn, int visibility) {
        View button = buttonViews[btn.ordinal()];
        // Views that do not exist yet, such as MEDIA_ROUTE before it is created or set, are
        // skipped without relayout.
        if (button != null) {
            // INVISIBLE is treated as GONE
            if (visibility == View.INVISIBLE)
                visibility = View.GONE;
            button.setVisibility(visibility);
            relayoutButtons();
        }
    }

    public void updateTimeDisplay(long curPos, long duration) {
        String msg;

        // This duration is stored for seek math. Until the first call it is 0, so seek requests
        // send position 0.
        this.duration = duration;

        // duration < 0 when dealing with live stream
        if (duration <= -1) {
            msg = TimeFormatter.formatDuration(curPos);
            ((TextView) buttonViews[ControlButton.TOTAL_TIME.ordinal()]).setText(msg);
            return;
        }
        String curTime = TimeFormatter.formatDuration(curPos);
        String totTime = TimeFormatter.formatDuration(duration);
        msg = curTime + "/" + totTime;

        ((TextView) buttonViews[ControlButton.TOTAL_TIME.ordinal()]).setText(msg);
    }

    public void setTitle(String title, boolean eventTitle) {
        // Titles pushed by the player (eventTitle true) are dropped when auto title is off. Titles
        // set by the caller always apply.
        if (!autoTitle && eventTitle) {
            return;
        }
        String resultText = title;
        // The length check only runs for BOTTOM, so a null title is accepted at TOP but throws at
        // BOTTOM. Example: a 60 character title becomes 50 characters plus "...", which is 53.
        if(videoTitlePosition == VerticalPosition.BOTTOM &&
                resultText.length() > 50){
            // truncate long titles shown at the bottom
            resultText =  resultText.substring(0, 50) + "...";
        }
            videoTitleView.setText(resultText);
    }

	/**
	* Constants for UI mode - LIVE or OnDemand (VOD)
	*/
	protected enum PlaybackMode {
		LIVE, VOD;

		public static PlaybackMode fromIndex(int index) {
			// Index 0 is LIVE and 1 is VOD. Any other index throws ArrayIndexOutOfBoundsException.
			return PlaybackMode.values()[index];
		}
	}
}
