package com.jalvilix.androidsdk;

/**
 * View ids of the SDK's layouts (R.id), under the names the player code looks them up by.
 */
public final class ResourceIds {
    public static final int adFullScreenButton = R.id.adFullScreenButton;
    public static final int adVpaidView = R.id.adVpaidView;
    public static final int background_image = R.id.background_image;
    public static final int background_opacity_seekbar = R.id.background_opacity_seekbar;
    public static final int bottomBarBackground = R.id.bottomBarBackground;
    public static final int bottomBarHolder = R.id.bottomBarHolder;
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int btn_confirm = R.id.btn_confirm;
    public static final int channelLogo = R.id.channelLogo;
    public static final int channelTitle = R.id.channelTitle;
    public static final int closedCaptionButton = R.id.closedCaptionButton;
    public static final int containerCont = R.id.containerCont;
    public static final int controlBar = R.id.controlBar;
    public static final int debugArea = R.id.debugArea;
    public static final int debugCloseButton = R.id.debugCloseButton;
    public static final int debugText = R.id.debugText;
    public static final int dfpAdContainer = R.id.dfpAdContainer;
    public static final int errorText = R.id.errorText;
    public static final int exo_track_selection_view = R.id.exo_track_selection_view;
    public static final int font_scale_seekbar = R.id.font_scale_seekbar;
    public static final int fullscreenButton = R.id.fullscreenButton;
    public static final int iconOverlayLayout = R.id.iconOverlayLayout;
    public static final int jalvilixCC = R.id.jalvilixCC;
    public static final int jalvilixControlBar = R.id.jalvilixControlBar;
    public static final int jalvilixVideo = R.id.jalvilixVideo;
    public static final int liveButton = R.id.liveButton;
    public static final int markerHolder = R.id.markerHolder;
    public static final int overlayButton = R.id.overlayButton;
    public static final int playToggle = R.id.playToggle;
    public static final int progress = R.id.progress;
    public static final int secondaryProgress = R.id.secondaryProgress;
    public static final int seekBar = R.id.seekBar;
    public static final int spinningWheel = R.id.spinningWheel;
    public static final int surfaceView = R.id.surfaceView;
    public static final int text_opacity_seekbar = R.id.text_opacity_seekbar;
    public static final int thumb = R.id.thumb;
    public static final int topBarBackground = R.id.topBarBackground;
    public static final int topBarHolder = R.id.topBarHolder;
    public static final int typeface = R.id.typeface;
    public static final int typeface_0 = R.id.typeface_0;
    public static final int typeface_1 = R.id.typeface_1;
    public static final int typeface_2 = R.id.typeface_2;
    public static final int typeface_3 = R.id.typeface_3;
    public static final int videoTime = R.id.videoTime;
    public static final int videoTitle = R.id.videoTitle;
}
