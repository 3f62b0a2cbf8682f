package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.DrawableIds;
import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;

/**
 * A custom seekbar built from a scalable 'progress' view, a 'secondary progress' view,
 * a 'thumb' view and a holder for ad markers. Progress is shown by scaling the progress
 * view horizontally and moving the thumb to its end instead of setting progress values
 * on a ProgressBar.
 */

public class JalvilixSeekBarUI extends RelativeLayout implements SeekBarView {
    /**
     * Set while the user is dragging, so that progress set from outside does not interfere.
     */
    private boolean tracking = false;
    /**
     * Current progress in percent, clamped to [0, 100].
     */
    private float progressValue = 0f;
    /**
     * All of the UI parts that compile this view.
     * It is set in the initialization step.
     */
    private View partViews[];
    /**
     * Receives progress and tracking callbacks; when it is null every notify method does nothing.
     */
    private SeekBarListener listener;
    private WeakReference<Context> contextRef;
    private RelativeLayout.LayoutParams markerLayoutParams = null;
    /**
     * Designated Ad marker points as decimal.
     */
    private double[] adMarkers;

    public JalvilixSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.partViews = new View[SeekBarPart.count()];
        init(context);
    }

    /**
     * Outside updates are dropped while the user is dragging unless forceUpdate is set, so a
     * player tick cannot pull the thumb away from the finger.
     */
    private void applyProgress(float progress, boolean forceUpdate) {
        if (tracking && !forceUpdate) return;

        if (setProgressIfChanged(progress)) {
            updatePart(SeekBarPart.PROGRESS, progressValue, forceUpdate);
        }
    }

    /**
     * The x position is the full width times a 0..1 scale, so 0.5 on a 400 px bar puts the view at
     * 200 px.
     */
    private void positionPart(int width, SeekBarPart part, float scale) {
        View view = partViews[part.ordinal()];
        if (view != null) {
            view.setX(width * scale);
        }
    }

    /**
     * Only a weak reference to the context is held; once the context is gone onSizeChanged and
     * setAdMarkers log an error and return.
     */
    private void init(Context context) {
        contextRef = new WeakReference<Context>(context);

        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).
                inflate(LayoutIds.seekbar, null);

        partViews[SeekBarPart.PROGRESS.ordinal()] = layout.findViewById(ResourceIds.progress);
        partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()] = layout.findViewById(ResourceIds.secondaryProgress);
        partViews[SeekBarPart.THUMB.ordinal()] = layout.findViewById(ResourceIds.thumb);
        partViews[SeekBarPart.MARKER_HOLDER.ordinal()] = layout.findViewById(ResourceIds.markerHolder);

        View view = partViews[SeekBarPart.PROGRESS.ordinal()];
        // A zero pivot makes setScaleX shrink the bar toward its left edge, so its right end marks
        // the current progress.
        view.setPivotX(0f);
        view.setPivotY(0f);
        view = partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()];
        view.setPivotX(0f);
        view.setPivotY(0f);

        // Touches are handled on the inflated layout, and onTouch always consumes them.
        layout.setOnTouchListener(this);

        addView(layout);
    }

    private void seekToTouch(MotionEvent event) {
        // Progress is the touch position as a percentage of the progress view's width
        int width = partViews[SeekBarPart.PROGRESS.ordinal()].getWidth();
        // event.getX() is relative to the layout, so a touch at 150 px on a 300 px bar gives 50; a
        // touch past either edge is clamped to 0 or 100. A width of 0 makes the division infinite
        // or NaN, and NaN fails both clamps.
        if (setProgressIfChanged(event.getX() / width * 100.0f)) {
            updatePart(SeekBarPart.PROGRESS, progressValue, true);
        }
    }

    private static enum SeekBarPart {
        PROGRESS, SECONDARY_PROGRESS, THUMB, MARKER_HOLDER;

        public static int count() {
            return values().length;
        }
    }

    /**
     * The progress part is scaled to progressValueIn/100, but the listener receives the field
     * progressValue, which all shown callers pass in anyway.
     */
    synchronized private void updatePart(SeekBarPart part, float progressValueIn, boolean forceUpdate) {
        View view = partViews[part.ordinal()];
        if (view != null) {
            float ratio = progressValueIn / 100.0f;
            view.setScaleX(ratio);
            // Move the thumb to the end of the scaled progress view
            if(part == SeekBarPart.PROGRESS) {
                // The thumb uses the unscaled width, since getWidth ignores setScaleX.
                positionPart(view.getWidth(), SeekBarPart.THUMB, ratio);
            }

            if (forceUpdate) {
                notifyProgress(progressValue);
            }
        }
    }

    private boolean setProgressIfChanged(float newProgress) {
        boolean changed = false;
        // Clamps to [0, 100]; returns true only when the stored value really changes, so repeated
        // equal values trigger no redraw or callback.
        if (newProgress < 0.0f) newProgress = 0.0f;
        if (newProgress > 100.0f) newProgress = 100.0f;
        if (newProgress != progressValue) {
            progressValue = newProgress;
            changed = true;
        }

        return changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Context context = contextRef.get();
        if(context == null) {
            Logger.logError(JalvilixSeekBarUI.class.getSimpleName(), "Context is released. onSizeChanged() fails. ");
            return;
        }

        // The update is posted 50 ms later on the main looper, by which point the new width can be
        // read and progress and markers placed against it.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePart(SeekBarPart.PROGRESS, progressValue, false /* fireCallback */);
                // Re-applies the last non-null markers so their positions follow the new width.
                setAdMarkers(adMarkers);
            }
        }, 50l /* delayMillis */);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                notifyTrackingStarted();
                seekToTouch(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // performClick runs only on ACTION_UP during a drag; ACTION_CANCEL still reports
                // the stop so listeners always get the final value.
                if (tracking && event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                // Ensure fetching the final value
                notifyTrackingStopped(progressValue);
                tracking = false;
                break;
            case MotionEvent.ACTION_MOVE:
                seekToTouch(event);
                break;
        }

        return true;
    }

    @Override
    public void setAdMarkers(double[] markersDecimals) {
        Context context = contextRef.get();
        if(context == null) {
            Logger.logError(JalvilixSeekBarUI.class.getSimpleName(), "Context is released. setAdMarkers() fails. ");
            return;
        }

        // Do not proceed on null
        if (markersDecimals == null) return;

        // Keep non-null markers
        adMarkers = markersDecimals;

        // Markers holder
        RelativeLayout markerHolder = (RelativeLayout) partViews[SeekBarPart.MARKER_HOLDER.ordinal()];

        // Clean up last markers if present
        markerHolder.removeAllViews();

        // Markers are positioned relative to the secondary progress width
        float normalizationScale = (float) (partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()].getWidth() / 100.0);

        // Initialize layout params if null
        if(markerLayoutParams == null) {
            // Marker imageview properties to be added
            markerLayoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
            // The layout params are built once and shared by every marker image.
            markerLayoutParams.addRule(
                    RelativeLayout.CENTER_VERTICAL,
                    RelativeLayout.TRUE
            );
        }

        // An empty array clears the old markers and adds none.
        for (double marker : markersDecimals) {
            // Make dynamic view that is an image view for markers
            ImageView markerImage = new ImageView(context);
            // Set marker image properties
            markerImage.setLayoutParams(markerLayoutParams);
            markerImage.setImageResource(DrawableIds.ad_marker);
            // positioning marker as x position in percentage
            markerImage.setX((float) (marker * normalizationScale));

            // Add the marker image
            markerHolder.addView(markerImage);
        }
    }

    @Override
    public void setJalvilixSeekBarUIListener(SeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(float progress) {
        // Values from outside never notify the listener and are ignored while the user is
        // tracking.
        applyProgress(progress, false /* fireProgress */);
    }

    @SuppressLint("NewApi")
    @Override
    public void setProgressDrawable(Drawable drawable) {
        // setBackgroundDrawable is used up to API 16 and setBackground on later versions, which is
        // why NewApi is suppressed.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            partViews[SeekBarPart.PROGRESS.ordinal()].setBackgroundDrawable(drawable);
        } else {
            partViews[SeekBarPart.PROGRESS.ordinal()].setBackground(drawable);
        }
    }

    @SuppressLint("NewApi")
    public void setSecondaryProgressDrawable(Drawable drawable) {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()].setBackgroundDrawable(drawable);
        } else {
            partViews[SeekBarPart.SECONDARY_PROGRESS.ordinal()].setBackground(drawable);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setThumbDrawable(Drawable drawable) {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            partViews[SeekBarPart.THUMB.ordinal()].setBackgroundDrawable(drawable);
        } else {
            partViews[SeekBarPart.THUMB.ordinal()].setBackground(drawable);
        }
    }

    public void notifyProgress(float progress) {
        if (listener != null) {
            listener.onSeekProgressChanged(progress);
        }

    }

    public void notifyTrackingStarted() {
        if (listener != null) {
            listener.onSeekInteraction();
        }

    }

    public void notifyTrackingStopped(float progress) {
        if (listener != null) {
            listener.onSeekRequested(progress);
        }

    }
}
