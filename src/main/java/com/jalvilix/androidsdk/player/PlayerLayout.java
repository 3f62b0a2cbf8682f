/*
 * Builds the player's on-screen view tree by inflating one layout in the constructor and keeping
 * its video, control bar, caption and VPAID child views. Three inner controllers give callers
 * narrow operations on those views: caption text size; control bar buttons and visibility; and ad
 * overlay icons, the full-screen button and the video size. The controllers are created during
 * field initialization, before the layout is inflated. This works because they read the outer view
 * fields only when their methods run.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.util.UiListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

public class PlayerLayout extends RelativeLayout {
	protected JalvilixCCUI ccUi;
	protected JalvilixVideoUI videoUi;
	protected JalvilixControlBarUI controlBarUi;

	protected JalvilixVpaidView vpaidView;

	public CaptionSizeController captionController = new CaptionSizeController();
	public ControlBarController controlBarController = new ControlBarController();
	public AdViewController adController = new AdViewController();

	public enum ControlButton {CC, CHANNEL_TITLE, FULLSCREEN, GO_LIVE, PLAY, SEEKBAR, TOTAL_TIME, MEDIA_ROUTE}

	public enum PlaybackState { PLAY, PAUSE, ERROR }

	public enum VerticalPosition { BOTTOM, TOP }

	public enum ButtonIcon { BITRATE, BITRATE_ON, CC_OFF, CC_ON, FULLSCREEN_OFF, FULLSCREEN_ON, PAUSE, PLAY, SEEKBAR_PROGRESS, SEEKBAR_THUMB}

	public PlayerLayout(Context context){
		super(context);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated without a parent, so the root's layout_ attributes are not
		// applied; addView then gives it this RelativeLayout's default layout params.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(LayoutIds.player_ui, null);
		videoUi = layout.findViewById(ResourceIds.jalvilixVideo);
		videoUi.setMaxNumDebugMessages(30);
		controlBarUi = layout.findViewById(ResourceIds.jalvilixControlBar);
		ccUi = layout.findViewById(ResourceIds.jalvilixCC);
		vpaidView = layout.findViewById(ResourceIds.adVpaidView);
		addView(layout);
	}

	/**
	 * The same listener receives callbacks from the video, caption and control bar views.
	 */
	protected void setListener(UiListener listener) {
		videoUi.setListener(listener);
		ccUi.setListener(listener);
		controlBarUi.setListener(listener);
	}


	public class ControlBarController {
		public void setButtonState(ControlButton button, int state) {
			// Any nonzero state counts as active, so 2 behaves like 1.
			controlBarUi.setButtonActive(button, state != 0);
		}

		public void setControlBarVisibility(int visibility) {
			// Only VISIBLE shows the bar; INVISIBLE and GONE both hide it.
			controlBarUi.setHidden(visibility != View.VISIBLE);
		}
	}

	public class CaptionSizeController {
		public void setCaptionTextSize(int size) {
			ccUi.setClosedCaptionTextSize(size);
		}
	}

	public class AdViewController {
		public void setStateIcon(PlaybackState buttonState, Drawable drawable) {
			videoUi.setOverlayButtonIcon(buttonState, drawable);
		}

		public void setFullScreenEnabled(boolean enabled) {
			videoUi.setAdFullScreenButtonEnabled(enabled);
		}

		public void setFullScreenVisibility(int visibility) {
			videoUi.setAdFullScreenButtonVisibility(visibility);
		}

		protected VrVideoView getVrVideoView() {
			return videoUi.getVrView();
		}

		/**
		 * Sizes are those of the video view, not of the whole layout.
		 */
		public final int getHeight() {
			return videoUi.getHeight();
		}

        public JalvilixSurfaceView getSurfaceView() {
            return videoUi.getSurfaceView();
        }

		public final int getWidth() {
			return videoUi.getWidth();
		}
	}
}
