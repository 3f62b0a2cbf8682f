/*
 * A SurfaceView that acts as its own SurfaceHolder callback, keeps the latest holder from create
 * and change events, clears it on destroy, and passes each event to one optional listener.
 * setVideoSize stores the video dimensions under a lock and asks for a new layout. onMeasure reads
 * those dimensions under the same lock and either fits the view inside the offered space or, when
 * the config asks for zoom to fill, grows one side past it. When a dimension is not positive, or
 * the context has been released, the default measuring of SurfaceView is used.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Internal surface view for video playback that measures itself according to the video size.
 */

public class JalvilixSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Callback methods for surface notifications.
     */

    protected interface SurfaceChangeListener {
        void onSurfaceChanged(SurfaceHolder holder);

        void onSurfaceDestroyed(SurfaceHolder holder);

        void onSurfaceCreated(SurfaceHolder holder);
    }

    private final String tag = JalvilixSurfaceView.class.getSimpleName();
    /**
     * The lock guards the video size used in onMeasure().
     */
    private final Object lock = new Object();
    /**
     * Holder from the latest surfaceCreated or surfaceChanged; null before creation and after
     * surfaceDestroyed, and handed as is to a listener set later.
     */
    private SurfaceHolder surfaceHolder = null;
    /**
     * Zero or negative in either dimension means no video size, so onMeasure falls back to the
     * superclass.
     */
    private int videoWidth;
    private int videoHeight;
    private SurfaceChangeListener callback = null;
    private WeakReference<Context> contextRef;

    public JalvilixSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        synchronized(lock) {
            this.videoWidth = 0;
            this.videoHeight = 0;
        }
        getHolder().addCallback(this);
    }

    /**
     * Set video size in the upcoming onMeasure() operation.
     * @param width video width
     * @param height video height
     */

    protected void setVideoSize(int width, int height) {
        synchronized(this.lock) {
            this.videoWidth = width;
            this.videoHeight = height;
        }

        // requestLayout makes onMeasure run again with the new size; without it the view keeps its
        // old measured size until some other layout pass.
        invalidate();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A released context makes measuring skip the video size entirely.
        if(contextRef == null || contextRef.get() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        synchronized(this.lock) {
            if(this.videoWidth > 0 && this.videoHeight > 0) {
                int widthSpeFile = MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                float videoAspectRatio = (float)this.videoWidth / (float)this.videoHeight;
                float viewAspectRatio = (float)widthSpeFile / (float)heightSpecSize;
                // Relative mismatch of the two ratios: a 1920x1080 video (1.778) in a 1000x1000
                // view (1.0) gives 0.778, while anything within 1% is measured as offered.
                float aspectDeformation = videoAspectRatio / viewAspectRatio - 1.0F;
                if(Math.abs(aspectDeformation) <= 0.01F) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Scale up to fill the parent while keeping the aspect ratio
                    if(JalvilixConfig.getInstance().sdkConfig.zoomToFill) {
                        // Positive deformation means the video is wider than the view, so the
                        // width grows to height times ratio, for example 1000 x 1.778 = 1777 by
                        // 1000, overflowing the offered width; otherwise the height grows.
                        if(aspectDeformation > 0.0F) {
                            widthSpeFile = (int)((float)heightSpecSize * videoAspectRatio);
                        } else {
                            heightSpecSize = (int)((float)widthSpeFile / videoAspectRatio);
                        }
                        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpeFile, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
                        // Proportional transformation
                    } else {
                        // staticHeight fills the full width and staticWidth fills the full height.
                        // For a wide view, full width is used only when the full-height width
                        // would overflow; otherwise full width is used when its height fits.
                        // Example: a 1000x1000 view with 1920x1080 video gives staticHeight 562,
                        // so the size is 1000x562.
                        int staticHeight = (int)((double)widthSpeFile * ((double)this.videoHeight / this.videoWidth));
                        int staticWidth = (int)((float)heightSpecSize * videoAspectRatio);
                        if(widthSpeFile > heightSpecSize ? staticWidth > widthSpeFile : staticHeight <= heightSpecSize) {
                            this.setMeasuredDimension(widthSpeFile, staticHeight);
                        } else {
                            this.setMeasuredDimension(staticWidth, heightSpecSize);
                        }
                    }
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * A {@link RuntimeException} thrown by the superclass is logged and otherwise ignored.
     * @param visibility new window visibility
     */

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        try {
            super.onWindowVisibilityChanged(visibility);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Logger.logError(tag,
                    "Caught(onWindowVisibilityChanged) " + e.getMessage() + " and do nothing");
        }
    }

    /**
     * The new listener is told about the current holder at once, which is null if no surface
     * exists yet, so the listener must accept null.
     */
    protected void setSurfaceChangeListener(SurfaceChangeListener listener) {
        this.callback = listener;
        if(this.callback != null) {
            this.callback.onSurfaceChanged(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.surfaceHolder = surfaceHolder;
        if(this.callback != null) {
            this.callback.onSurfaceChanged(surfaceHolder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if(this.callback != null) {
            this.callback.onSurfaceCreated(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The listener gets null rather than the destroyed holder, and later listeners also see
        // null.
        this.surfaceHolder = null;
        if(this.callback != null) {
            this.callback.onSurfaceDestroyed(null);
        }
    }
}
