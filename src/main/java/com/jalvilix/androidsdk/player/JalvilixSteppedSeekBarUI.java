package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.jalvilix.androidsdk.DrawableIds;
import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom view consisting of a {@link SeekBar} and a RelativeLayout that lays out dots
 * for seeking per step. The seekbar snaps its progress to the nearest step.
 */

public class JalvilixSteppedSeekBarUI extends RelativeLayout {
    /**
     * Children view of this view. Root view is a RelativeLayout that has {@link SeekBar} inside along
     * with 0 to * size of ImageView as the dot indicator.
     */
    private RelativeLayout container;
    /**
     * As the value of step count is dynamic, the variable of stepWidth and stepScale should be
     * updated as well whenever {@link JalvilixSteppedSeekBarUI#layoutSteps(int stepCount)} is called.
     */
    private float stepWidth;
    /**
     * The increment of seekbar value from step to step.
     */
    private double stepScale;
    /**
     * {@link RelativeLayout.LayoutParams} for the dots, centered vertically.
     */
    private RelativeLayout.LayoutParams dotLayoutParams;
    /**
     * The dots currently added to the container.
     */
    private final List<ImageView> stepDots = new ArrayList<ImageView>();
    /**
     * The standard {@link SeekBar} widget.
     */
    private SeekBar seekBar;
    /**
     * Attributes that specifies the position of current step.
     * @see com.jalvilix.androidsdk.player.JalvilixSteppedSeekBarUI.OnStepChangeListener
     */
    private int currentStep = 0, stepCount;
    /**
     * A reference to {@link OnStepChangeListener}.
     * @see JalvilixSteppedSeekBarUI#setOnStepChangeListener(OnStepChangeListener listener)
     */
    private OnStepChangeListener stepListener;
    /**
     * Kept as a strong reference, unlike the weak one in JalvilixSeekBarUI.
     */
    private Context context;

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void addStepDot(int index) {
        // Every dot shares dotLayoutParams, so all of them are 32 by 32 and vertically centered.
        ImageView dotImageView = new ImageView(context);

        dotImageView.setLayoutParams(dotLayoutParams);
        dotImageView.setImageResource(DrawableIds.circle_blue_light);

        /**
         * offsetX positions the dot so that it comes in the same line as the strip of steps.
         */
        float offsetX = index * stepWidth + 16;

        // For example, with stepWidth 50 the dot for index 2 sits at 116 px.
        dotImageView.setX(offsetX);

        /**
         * The dots are positioned absolutely.
         *
         * Add view to the relative layout
         */
        container.addView(dotImageView);
        stepDots.add(dotImageView);
    }

    private void init(Context context) {
        this.context = context;

        dotLayoutParams =
                new RelativeLayout.LayoutParams(32, 32);
        /**
         * Every dot is centered on the vertical line.
         */
        dotLayoutParams.addRule(
                RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE
        );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added to this view as its only child at the end of init.
        container = (RelativeLayout) inflater.inflate(LayoutIds.custom_stepped_seekbar, null);

        // Lay out the steps once, after the first layout pass
        container.getViewTreeObserver()
                 .addOnGlobalLayoutListener(
                         new ViewTreeObserver.OnGlobalLayoutListener() {
                             @SuppressLint("NewApi")
                             @Override
                             public void onGlobalLayout() {
                                 // The listener is removed on the first call so layoutSteps runs
                                 // only once; before API 16 the older removal method name has to
                                 // be used.
                                 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                     container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                 } else {
                                     container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                 }
                                 // stepCount is still 0 here unless layoutSteps or setCurrentStep
                                 // set it earlier. With 0, the step width is infinite or NaN, and
                                 // the loop adds only index 0 or nothing.
                                 layoutSteps(stepCount);
                             }
                         }
                 );

        seekBar = (SeekBar) container.findViewById(ResourceIds.seekBar);

        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(100);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags snap the value; programmatic setProgress calls,
                        // including the snap call below, pass fromUser false and do not recurse.
                        if(fromUser) {
                            // With 4 steps, stepScale is 25, so progress 60 rounds to step 2 and
                            // snaps to 50.
                            int newStep = (int) Math.round(progress / stepScale);

                            if(currentStep != newStep) {
                                /**
                                 * The listener is only notified when the step changes.
                                 */
                                currentStep = newStep;

                                if(stepListener != null) {
                                    stepListener.onStepChanged(
                                            JalvilixSteppedSeekBarUI.this,
                                            currentStep
                                    );
                                }
                            }

                            // Snap the progress to the current step
                            seekBar.setProgress((int) Math.round(currentStep * stepScale));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        addView(container);
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Every call removes the earlier dots before adding a new set.
     */
    public void layoutSteps(int stepValue) {
        this.stepCount = stepValue;
        stepScale = 100.0 / stepCount;
        for (ImageView dot : stepDots) {
            container.removeView(dot);
        }
        stepDots.clear();
        /**
         * When the seekbar has the width of 0, the dots cannot be placed adequately,
         * so none of them are added.
         */
        stepWidth = (float) ((seekBar.getWidth() - seekBar.getPaddingLeft() * 2) / (stepCount * 1.0));
        if (stepWidth <= 0) {
            return;
        }

        /**
         * Add dot to each step as an indicator.
         */
        for (int i = 0; i <= stepCount; i++) {
            addStepDot(i);
        }
    }

    public void setCurrentStep(int step) {
        currentStep = step;
        /**
         * Need to translate it into 100 scale
         */
        int timeInPercentage = (int) ((step * 1.0) / stepCount * 100);

        seekBar.setProgress(timeInPercentage);
    }

    public void setOnStepChangeListener(OnStepChangeListener listener) {
        stepListener = listener;
    }

    public interface OnStepChangeListener {
        void onStepChanged(JalvilixSteppedSeekBarUI seekBarUI, int currentStep);
    }
}
