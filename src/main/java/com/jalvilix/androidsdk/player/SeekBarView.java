/*
 * Contract for a touch-aware seek bar: callers set ad marker timestamps, drawables and progress,
 * and a registered listener hears of interaction, progress changes and seek requests.
 */
package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface SeekBarView extends View.OnTouchListener {
    interface SeekBarListener {
        void onSeekInteraction();
        void onSeekProgressChanged(float position);
        void onSeekRequested(float position);
    }

    void setAdMarkers(double [] timestamps);
    void setProgressDrawable(Drawable seekBarFgDrawable);
    void setThumbDrawable(Drawable seekBarThumbDrawable);

    void setProgress (float progress);
    void setJalvilixSeekBarUIListener (SeekBarListener listener);
}
