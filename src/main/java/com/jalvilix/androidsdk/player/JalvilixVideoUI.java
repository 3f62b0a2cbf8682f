/*
 * Builds the player's visible layer by inflating a layout into this RelativeLayout, wiring its
 * buttons, touch handlers and debug panel, and reporting user actions as UiAction events with
 * Bundles to the one UiListener stored by setListener. Player code drives it through protected
 * methods that toggle the spinner, overlay button, error text, surface background and fullscreen
 * icon, and that switch between the flat surface view and a VR view created on first use, each
 * call hiding the other. Dialogs, the track selection fragment and video size changes are posted
 * to the main looper, so those calls may come from other threads. Debug messages are kept in a
 * capped list, stamped with the time and shown newest last, scrolling to the end unless the user
 * is touching the text. Text track overrides are written straight into the track selector passed
 * in.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalvilix.androidsdk.DrawableIds;
import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.UiListener;
import com.google.android.exoplayer2.trackselection.t;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Provides a video layout with spinning wheel, debug text and various video controls
 */
@SuppressLint("NewApi")
public class JalvilixVideoUI extends RelativeLayout {
    /**
     * Inflated layout that holds every child view used here; it is added to this view at the end
     * of initViews.
     */
    RelativeLayout rootLayout;
    /**
     * Host for the track selection fragment; showTrackSelectionFragment makes it visible and
     * hideTrackSelectionContainer sets it to GONE.
     */
    FrameLayout containerLayout;
    private static final String TAG = JalvilixVideoUI.class.getSimpleName();
    private ProgressBar spinningWheel;
    private ImageButton overlayButton;
    /**
     * Stays null until getVrView is first called; held as a plain View and cast back to
     * VrVideoView on return.
     */
    private View vrView;
    private JalvilixSurfaceView surfaceView;
    private RelativeLayout iconOverlayLayout;
    private RelativeLayout debugArea;
    private TextView debugText;
    private TextView errorText;
    private ImageButton debugCloseButton;
    private ImageButton adFullScreenButton;
    private ImageView channelLogo;
    /**
     * Gates setAdFullScreenButtonVisibility; initViews sets it false, so visibility calls are
     * ignored until setAdFullScreenButtonEnabled(true).
     */
    private boolean adFullScreenButtonEnabled;
    /**
     * Indexed by PlaybackState ordinal; states with no drawable stay null, and updateOverlayButton
     * then ignores them.
     */
    private Drawable[] overlayIcons;
    /**
     * Created once and reused, so each showMessageDialog call overwrites the message and button of
     * the previous one.
     */
    private AlertDialog.Builder messageDialogBuilder;
    private Dialog messageDialog;
    /**
     * Last state applied by updateOverlayButton; null until the first call with a state that has
     * an icon.
     */
    private PlayerLayout.PlaybackState currentOverlayState;
    /**
     * The context is held weakly, so any method that needs it first checks get() for null and
     * bails out with a log.
     */
    private WeakReference<Context> contextRef;
    private UiListener listener;
    /**
     * True between ACTION_DOWN and ACTION_UP on the debug text; appendDebugMessage skips
     * auto-scrolling while it is set.
     */
    protected boolean userScrollingDebug = false;
    private ArrayList<String> debugMessages;
    /**
     * Resource ids, not drawables; both hold -1 until initViews fills them in.
     */
    private int fullScreenNoneIcon = -1;
    private int fullScreenIcon = -1;
    /**
     * Cap on stored debug messages; appendDebugMessage drops the oldest ones beyond it.
     */
    private int maxDebugMessages = 10;

    // Set this to false to hide the playback error text and the overlay button in the error state
    private boolean showErrorText = true;

    /**
     * Created and added once by showTrackSelectionFragment; clearErrorAndTrackFragment nulls it,
     * so the next show creates a new one.
     */
    TextTrackSelectionFragment trackSelectionFragment = null;

    /**
     * Instantiates this view and calls {@link #initViews(Context)}
     *
     * @param context
     * @param attrs
     */
    public JalvilixVideoUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Hooks up and initializes all UI elements
     *
     * @param context
     */
    private void initViews(final Context context) {
        // Stored weakly before anything else, because the dialog and fragment code reads it back
        // through contextRef.
        contextRef = new WeakReference<Context>(context);
        adFullScreenButtonEnabled = false;
        debugMessages = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout params of the XML root are not applied; they are
        // set by hand after addView below.
        rootLayout = (RelativeLayout) inflater.inflate(LayoutIds.video_ui, null);
        containerLayout = (FrameLayout) rootLayout.findViewById(ResourceIds.containerCont);

        spinningWheel = (ProgressBar) rootLayout.findViewById(ResourceIds.spinningWheel);
        debugArea = (RelativeLayout) rootLayout.findViewById(ResourceIds.debugArea);
        debugText = (TextView) rootLayout.findViewById(ResourceIds.debugText);
        // A long press copies the whole debug text to the clipboard and shows a toast; returning
        // false leaves the event unconsumed.
        debugText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Jalvilix Debug Message", debugText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        debugCloseButton = (ImageButton) rootLayout.findViewById(ResourceIds.debugCloseButton);
        channelLogo = (ImageView) rootLayout.findViewById(ResourceIds.channelLogo);
        surfaceView = (JalvilixSurfaceView) rootLayout.findViewById(ResourceIds.surfaceView);
        adFullScreenButton = (ImageButton) rootLayout.findViewById(ResourceIds.adFullScreenButton);
        iconOverlayLayout = (RelativeLayout) rootLayout.findViewById(ResourceIds.iconOverlayLayout);
        overlayButton = (ImageButton) rootLayout.findViewById(ResourceIds.overlayButton);
        // The overlay button and error text start hidden and are only shown through
        // updateOverlayButton.
        overlayButton.setVisibility(INVISIBLE);
        errorText = (TextView) rootLayout.findViewById(ResourceIds.errorText);
        errorText.setVisibility(INVISIBLE);
        errorText.setTextColor(Color.rgb(255, 255, 255));
        errorText.setTextSize(18);
        // Sized to the number of PlaybackState values so any state's ordinal is a valid index.
        overlayIcons = new Drawable[PlayerLayout.PlaybackState.values().length];
        overlayIcons[PlayerLayout.PlaybackState.PLAY.ordinal()] = getResources().getDrawable(DrawableIds.play);
        overlayIcons[PlayerLayout.PlaybackState.PAUSE.ordinal()] = getResources().getDrawable(DrawableIds.pause);
        overlayIcons[PlayerLayout.PlaybackState.ERROR.ordinal()] = getResources().getDrawable(DrawableIds.error);
        // Only ids are kept here; setFullScreenIcon applies them with setImageResource.
        fullScreenIcon = DrawableIds.fullscreen;
        fullScreenNoneIcon = DrawableIds.fullscreen_none;

        // Get any touch events that don't fall on the surface view
        rootLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches outside the surface view are forwarded to it, so swipe and click
                // detection cover the whole layout.
                return surfaceView.dispatchTouchEvent(motionEvent);
            }
        });

        // Listen for swipes on surfaceview
        surfaceView.setOnTouchListener(new SwipeGestureHandler(context) {
            @Override
            public void onSwipe(SwipeDirection direction) {
                // The swipe direction is sent as its ordinal under "dir"; for example SWIPE_LEFT
                // arrives as 1.
                Bundle bundle = new Bundle();
                bundle.putInt("dir", direction.ordinal());
                listener.onUiEvent(UiListener.UiAction.SWIPE, bundle);
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN counts as a click; the raw event is passed under "motionEvent",
                // and performClick runs only when a listener is set.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("motionEvent", event);
                        listener.onUiEvent(UiListener.UiAction.VIDEO_VIEW_CLICK, bundle);
                        v.performClick();
                    }
                }
                // Every event still reaches the swipe handler, so a touch can produce both a click
                // and a swipe.
                return super.onTouch(v, event);
            }
        });

        // Reports FULLSCREEN_BUTTON_CLICK with a null bundle; nothing happens if no listener is
        // set.
        adFullScreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) listener.onUiEvent(UiListener.UiAction.FULLSCREEN_BUTTON_CLICK, null);
            }
        });

        // Reports OVERLAY_BUTTON_CLICK with a null bundle; the listener decides what the click
        // means for the current state.
        overlayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) listener.onUiEvent(UiListener.UiAction.OVERLAY_BUTTON_CLICK, null);
            }
        });

        debugCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the panel drops all stored messages, empties the text and slides the
                // panel away.
                clearDebugMessages();
            }
        });

        debugText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only down and up change the flag; move events pass through untouched.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        userScrollingDebug = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        userScrollingDebug = false;
                        break;
                }
                // Returning false lets the movement method below still receive the events and
                // scroll the text.
                return false;
            }
        });
        // TODO: consolidate with above debugText.setOnLongClickListener, eliminate one of them
        debugText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Jalvilix Debug Message", debugText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // Lets the user drag-scroll the debug text, which is what sets userScrollingDebug.
        debugText.setMovementMethod(new ScrollingMovementMethod());

        addView(rootLayout);
        // Fills this view, replacing the params lost by inflating without a parent.
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(layoutParam);
    }

    private void clearDebugMessages() {
        // The list is swapped for a new empty one rather than cleared in place.
        synchronized (debugMessages) {
            debugMessages = new ArrayList<String>();
        }
        debugText.setText("");
        hideDebugArea();
    }

    private void hideDebugArea() {
        // Slides the panel left by its width less 10 px; a 300 px wide panel moves by -290.
        float delta = -1 * (debugArea.getWidth() - 10);
        TranslateAnimation transAnimation = new TranslateAnimation(0, delta, 0, 0);
        transAnimation.setDuration(500);
        // With fillAfter false the panel would jump back when the animation ends, so
        // onAnimationEnd sets it to GONE.
        transAnimation.setFillAfter(false);
        debugArea.startAnimation(transAnimation);

        transAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only this end callback actually hides the panel; start and repeat need no
                // action.
                debugArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets the video size of the surface view on the main thread
     *
     * @param width
     * @param height
     */
    public void setVideoViewSize(final int width, final int height) {
        // Logged on the calling thread, while the resize itself is posted to the main looper
        // because it changes a view.
        Logger.logDebug(TAG, "JalvilixVideoUI::setVideoViewSize: " + width + " x " + height);
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                surfaceView.setVideoSize(width, height);
            }
        });
    }

    /**
     * Displays a message dialog with given text and action
     * @param message Text to display in the message dialog
     * @param action Button text to display
     * @param bundle Bundle object that will be returned when an action triggers a listener callback
     */
    public void showMessageDialog(final String message, final String action, Bundle bundle) {
        // A freed context ends the call with a log and no dialog.
        final Context context = contextRef.get();
        if (context == null) {
            Logger.logError(TAG, "showMessageDialog() fails as context is freed");
            return;
        }
        Logger.logDebug(TAG, "JalvilixVideoUI::showMessageDialog: " + message);
        // A null bundle also aborts; otherwise it is tagged with id "message" so the listener can
        // tell this dialog's DIALOG_DISMISSED from the yes/no dialog's.
        if(bundle == null) {
            Logger.logError(TAG, "Bundle is null for MessageDialog dialog");
            return;
        }else {
            bundle.putString("id","message");
        }

        // The builder is bound to the context seen on the first call and is not cancelable, so
        // only the button closes the dialog.
        if (messageDialogBuilder == null) {
            messageDialogBuilder = new AlertDialog.Builder(context);
            messageDialogBuilder.setCancelable(false);
        }

        messageDialogBuilder.setMessage(message);
        // The button dismisses the dialog and then returns the same bundle with DIALOG_DISMISSED,
        // if a listener is set.
        messageDialogBuilder.setPositiveButton(action,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(listener == null) return;
                listener.onUiEvent(UiListener.UiAction.DIALOG_DISMISSED, bundle);
            }
        });
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Created and shown on the main thread; messageDialog refers to the most recent
                // dialog.
                messageDialog = messageDialogBuilder.create();
                messageDialog.show();
            }
        });
    }

    /**
     * Displays a track selection fragment for Closed Caption tracks on the player
     * @param selection The track selector whose text tracks are offered for selection
     */
    public void showTrackSelectionFragment(final t selection) {
        Logger.logDebug(TAG, "JalvilixVideoUI::showTrackSelectionFragment: ");
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Context is read inside the posted task, so it reflects the state when the task
                // runs, not when the method was called.
                Context context = contextRef.get();
                if (context == null) {
                    Logger.logError(TAG, "showTrackSelectionFragment() fails as context is freed");
                    return;
                }
                // The fragment is added only once; every call makes its container visible.
                if (trackSelectionFragment == null) {
                    // Each callback routes to a method here that notifies the listener where
                    // needed and hides the container.
                    trackSelectionFragment = TextTrackSelectionFragment.newInstance(selection, context, new TrackSelectionCallback() {
                        @Override
                        public void onTracksChanged() {
                            onCcTrackSelected();
                        }

                        @Override
                        public void onTracksUnchanged() {
                            onCcTrackNone();
                        }

                        @Override
                        public void onCancel() {
                            onTrackSelectionDismissed();
                        }
                    });
                    // The context must be an AppCompatActivity, or the cast throws; the fragment
                    // goes into the view with id containerCont.
                    FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                    transaction.add(ResourceIds.containerCont, trackSelectionFragment);
                    transaction.commit();
                }
                containerLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Displays a Yes/No dialog with given text
     * @param message Text to display in the dialog
     * @param bundle Bundle object that will be returned when an action triggers a listener callback
     */
    public void showYesNoDialog(final String message, final Bundle bundle) {
        // Unlike showMessageDialog, the context and bundle checks run inside the posted task, so
        // the method returns before they happen.
        Logger.logDebug(TAG, "JalvilixVideoUI::showYesNoDialog: " + message);
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if(context == null) {
                    Logger.logError(TAG, "showMessageDialog() fails as context is freed");
                    return;
                }
                if(bundle == null) {
                    Logger.logError(TAG, "Bundle is null for YesNoDialog dialog");
                    return;
                }else {
                    // Tagged with id "YesNo" so the listener can tell this dialog's
                    // DIALOG_DISMISSED apart.
                    bundle.putString("id","YesNo");
                }
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pressed button sets "isPositive": true for Yes, false for No.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                bundle.putBoolean("isPositive",true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                bundle.putBoolean("isPositive",false);
                                break;
                        }
                        // The listener must be set by the time the user answers, since it is
                        // called without a null check.
                        listener.onUiEvent(UiListener.UiAction.DIALOG_DISMISSED, bundle);
                    }
                };
                // A fresh builder per call, and cancelable by default, so closing the dialog
                // without a button sends no event.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    /**
     * Invoked from TextTrackSelectionFragment.
     * Sends CC_TRACK_SELECTED event to the listener and hides the track selection container.
     */
    public void onCcTrackSelected() {
        // Requires a listener; the bundle sent is empty.
        listener.onUiEvent(UiListener.UiAction.CC_TRACK_SELECTED, new Bundle());
        hideTrackSelectionContainer();
    }

    /**
     * Invoked from TextTrackSelectionFragment.
     * Hides the track selection container.
     */
    public void onTrackSelectionDismissed() {
        // Hides the container without telling the listener.
        hideTrackSelectionContainer();
    }

    /**
     * The 500 ms delay keeps the black set by setSurfaceBlack in place briefly before it is
     * cleared.
     */
    protected void clearSurfaceBackgroundDelayed() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {

            @Override
            public void run() {
                surfaceView.setBackgroundColor(Color.TRANSPARENT);

            }
        }, 500);
    }

    /**
     * Returns at once, leaving the state and visibility unchanged, when the state has no icon.
     */
    protected void updateOverlayButton(PlayerLayout.PlaybackState state, int visibility) {

        if (overlayIcons[state.ordinal()] == null)
            return;

        // Error text shows only for a visible ERROR with showErrorText set; any other call hides
        // it, so a visible PAUSE hides earlier error text.
        if (state == PlayerLayout.PlaybackState.ERROR && visibility == View.VISIBLE && showErrorText) {
            errorText.setVisibility(View.VISIBLE);
        }
        else {
            errorText.setVisibility(View.INVISIBLE);
        }

        currentOverlayState = state;

        overlayButton.setImageDrawable(overlayIcons[state.ordinal()]);
        overlayButton.setVisibility(visibility);

        // TODO: this may not be the correct place to handle this
        if (state == PlayerLayout.PlaybackState.ERROR && ! showErrorText) {
            overlayButton.setVisibility(INVISIBLE);
        }

        // Raised last so the button sits above the surface and the VR view.
        overlayButton.bringToFront();
    }

    protected void setFullScreenIcon(boolean isFullscreenNoneIcon) {
        // true shows the fullscreen icon and false the fullscreen_none icon.
        if(isFullscreenNoneIcon) {
            this.adFullScreenButton.setImageResource(fullScreenIcon);
        }
        else {
            this.adFullScreenButton.setImageResource(fullScreenNoneIcon);
        }
    }

    protected boolean isOverlayButtonShowing(PlayerLayout.PlaybackState state) {
        // Hidden means false whatever the state.
        if (overlayButton.getVisibility() != View.VISIBLE)
            return false;

        PlayerLayout.PlaybackState s = state;

        // Called on the argument, so state must not be null; true only when it matches the last
        // state applied.
        return s.equals(currentOverlayState);
    }

    protected JalvilixSurfaceView getSurfaceView() {
        // The VR view is hidden only if it was ever created.
        if (vrView != null) {
            vrView.setVisibility(View.GONE);
        }
        surfaceView.setVisibility(View.VISIBLE);
        return surfaceView;
    }

    protected VrVideoView getVrView() {
        // Hides the flat surface while VR is in use; getSurfaceView reverses this.
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
        // Built once with the weakly held context, given a black background and added to
        // rootLayout to fill it.
        if (vrView == null) {
            vrView = new VrVideoView(contextRef.get());
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParam.addRule(RelativeLayout.END_OF);
            vrView.setLayoutParams(layoutParam);
            vrView.setBackgroundColor(Color.BLACK);
            rootLayout.addView(vrView);
        }
        // Shown on every call, not only when it is first created.
        vrView.setVisibility(View.VISIBLE);
        return (VrVideoView) vrView;
    }

    public void appendDebugMessage(String newMessage) {
        // Each message gets a "HH:mm:ss> " prefix in local time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date now = new Date();
        String dateString = sdf.format(now);


        newMessage = dateString + "> " + newMessage;
        StringBuilder builder = new StringBuilder();

        // Adding, trimming and joining happen under one lock so the text is built from a
        // consistent list.
        synchronized (debugMessages) {
            debugMessages.add(newMessage);
            // With a cap of 10 and 10 stored, an 11th drops the oldest; after lowering the cap to
            // 3, several are dropped in one call.
            while (debugMessages.size() > maxDebugMessages) {
                debugMessages.remove(0);
            }

            for (String aDebugMessage : debugMessages) {
                // Each message is followed by a blank line.
                builder.append(aDebugMessage + "\n\n");
            }
        }
        // Sets view text on the calling thread, so this must run on the main thread.
        debugText.setText(builder.toString());
        debugText.setTextColor(Color.parseColor("#AAAAAA"));

        if(!userScrollingDebug) {
            // The layout is null before the first measure; then no scrolling happens.
            if(debugText.getLayout() != null) {
                // Total text height minus view height; text 800 px tall in a 300 px view scrolls
                // to 500, while text that fits scrolls to the top.
                final int scrollAmount = debugText.getLayout().getLineTop(debugText.getLineCount()) - debugText.getHeight();
                if(scrollAmount > 0)
                    debugText.scrollTo(0, scrollAmount);
                else{
                    debugText.scrollTo(0, 0);
                }

            }

        }
    }

    protected void hideSpinningWheel() {
        // INVISIBLE keeps the spinner's space in the layout.
        spinningWheel.setVisibility(View.INVISIBLE);
    }

    protected void clearErrorAndTrackFragment() {
        // Hides the error text without touching the overlay button.
        errorText.setVisibility(View.INVISIBLE);

        if (trackSelectionFragment != null) {
            // onDestroy is called directly and the reference dropped, so the next
            // showTrackSelectionFragment builds and adds a new fragment.
            trackSelectionFragment.onDestroy();
            trackSelectionFragment = null;
        }
    }

    protected void setSurfaceBlack() {
        // Paired with clearSurfaceBackgroundDelayed, which makes it transparent again.
        surfaceView.setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Reacts on key up only; the event still goes to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if(listener != null) listener.onUiEvent(UiListener.UiAction.VIDEO_VIEW_ENTER_KEY_PRESS, null);
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void showSpinningWheel() {
        // Shown only when the SDK config enables it; keep-screen-on is set on the spinner while it
        // is shown.
        if(JalvilixConfig.getInstance().sdkConfig.spinningWheelEnabled) {
            spinningWheel.setIndeterminate(true);
            spinningWheel.setKeepScreenOn(true);
            spinningWheel.bringToFront();
            spinningWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets whether the fullscreen button should be enabled for the playback
     * TODO: when is this supposed to be called?
     *
     * @param
     */
    public void setAdFullScreenButtonEnabled(boolean isEnabled) {
        // Only stores the flag and does not change the button's current visibility.
        adFullScreenButtonEnabled = isEnabled;
    }

    /**
     * Sets the visibility of the fullscreen button
     *
     * @param visibility View_VISIBLE, View_INVISIBLE
     */
    public void setAdFullScreenButtonVisibility(int visibility) {
        Logger.logDebug(TAG, "JalvilixVideoUI::setAdFullScreenButtonVisibility: " + visibility);
        // Ignored while the flag is false, leaving the button as it is.
        if (adFullScreenButtonEnabled) {
            this.adFullScreenButton.setVisibility(visibility);
        }
    }

    /**
     * Sets the visibility of the channel logo
     *
     * @param visibility View_VISIBLE, View_INVISIBLE or View_GONE
     */
    public void setChannelLogoVisibility(int visibility) {
        Logger.logDebug(TAG, "JalvilixVideoUI::setChannelLogoVisibility: " + visibility);
        channelLogo.setVisibility(visibility);
    }

    protected void setListener(UiListener listener) {
        // A single listener; a new call replaces the previous one.
        this.listener = listener;
    }

    /**
     * Set the maximum number of debug messages to print in the debug area
     *
     * @param num
     */
    public void setMaxNumDebugMessages(int num) {
        Logger.logDebug(TAG, "JalvilixVideoUI::setMaxNumDebugMessages: " + num);
        // Takes effect on the next appendDebugMessage, which trims to the new cap.
        maxDebugMessages = num;
    }

    /**
     * Sets a custom drawable for the spinning wheel
     * @param drawable Custom drawable for progress bar
     */
    public void setProgressBarIcon(Drawable drawable) {
        // Logs only whether the drawable is null.
        Logger.logDebug(TAG, "JalvilixControlBarUI::setCustomProgress: " + (drawable == null));
        spinningWheel.setIndeterminate(true);
        spinningWheel.setIndeterminateDrawable(drawable);
    }

    /**
     * Notifies the listener of the text track selected by the user
     *
     * @param index Integer index of selected ExoPlayer TrackGroup
     */
    public void setSelectedTextTrack(int index) {
        // The index goes under "selectedTextTrackIndex"; a listener must be set.
        Bundle bundle = new Bundle();
        bundle.putInt("selectedTextTrackIndex", index);
        listener.onUiEvent(UiListener.UiAction.CC_TRACK_SELECTED_BY_USER, bundle);
    }

    /**
     * Hides the track selection fragment
     */
    public void hideTrackSelectionContainer() {
        // GONE frees the container's space in the layout.
        containerLayout.setVisibility(GONE);
    }

    /**
     * Called when a user selects a Closed Caption of None
     */
    public void onCcTrackNone() {
        // Requires a listener; the bundle sent is empty.
        listener.onUiEvent(UiListener.UiAction.CC_TRACK_SELECTED_NONE, new Bundle());
        hideTrackSelectionContainer();
    }

    /**
     * Provides a mechanism for user to change the overlayIcons shown while in
     * PLAY, PAUSE, ERROR states.
     *
     * @param state
     * @param img
     */
    public void setOverlayButtonIcon(PlayerLayout.PlaybackState state, Drawable img) {
        Logger.logDebug(TAG, "JalvilixVideoUI::setOverlayButtonIcon: ");
        // Used from the next updateOverlayButton call; passing null makes that state ignored
        // there.
        overlayIcons[state.ordinal()] = img;
    }


    /**
     * Applies a text track override, or disables text renderers when -1 is given
     * @param trackType Index of the text track group to select, or -1 for none
     * @return Boolean indicating whether a track override was set
     */
    public boolean applyTrackOverride(int trackType, t selection) {
        // Starts from the builder returned by selection.b().i() and reads renderer info from
        // selection.l().
        boolean didChange = false;
        t.d.a selectionOverrideBuilder = selection.b().i();
        com.google.android.exoplayer2.trackselection.x.a trackInfo = selection.l();
        // -1 means no text track; any other value is treated as a track index.
        boolean useNoneTrack = trackType == - 1;
        // If l() returns null, the loop is skipped, the unchanged builder is still passed to X and
        // false is returned.
        if(trackInfo != null){
            for (int i = 0; i < trackInfo.d(); i ++) {
                int overrideRendererType = trackInfo.f(i);
                // 3 is the text renderer type
                if (overrideRendererType == 3) {
                    // Returns false without passing the builder to X when trackType is not below
                    // the a value of g(i), so earlier changes in the loop are not applied.
                    if (trackType >= trackInfo.g(i).a){
                        return false;
                    }
                    // Each text renderer gets Z(i) and s0(i, true); for -1 nothing more is done
                    // and the result stays false.
                    selectionOverrideBuilder.Z(i);
                    selectionOverrideBuilder.s0(i, true);
                    if (!useNoneTrack) {     //A track was selected for override
                        // With a track index, s0 is called again with false and t0 with a t.e
                        // built from trackType and 0, and true is returned.
                        selectionOverrideBuilder.s0(i, false);
                        selectionOverrideBuilder.t0(i, trackInfo.g(i), new t.e(trackType, 0));
                        didChange = true;
                    }
                }
            }
        }

        // Changes reach the selector only here, after the loop has finished.
        selection.X(selectionOverrideBuilder);
        return didChange;
    }

    /**
     * Enumeration of the directions available to be swiped on the player surface
     */
    public enum SwipeDirection {
        /**
         * Constants are sent to the listener by ordinal under "dir", so reordering them changes
         * the values listeners receive.
         */
        SWIPE_DOWN,
        SWIPE_LEFT,
        SWIPE_RIGHT,
        SWIPE_UP
    }



}
