package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Caption row text: the text can be drawn shifted by an offset and with an outline (stroke)
 * under the fill, so captions stay readable on any video.
 */
public class EnhancedTextView extends TextView {
    private int offsetX = 0;
    private int offsetY = 0;
    private int strokeWidth = 0;
    private int strokeColor;
    private Paint.Join strokeJoin = Paint.Join.MITER;
    private int strokeMiter;

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Margins around the row inside its holder.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            setLayoutParams(params);
        }
    }

    public void clear() {
        setText("");
    }

    public void setOffsets(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
        invalidate();
    }

    /**
     * A width of 0 draws no outline.
     */
    public void setStroke(int width, int color, Paint.Join join, int miter) {
        strokeWidth = width;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        Layout layout = getLayout();
        if (strokeWidth > 0 && layout != null) {
            // The outline is the same text layout drawn with a stroking paint, before the fill
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(strokeJoin);
            paint.setStrokeMiter(strokeMiter);
            paint.setColor(strokeColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
        canvas.restore();
    }
}
