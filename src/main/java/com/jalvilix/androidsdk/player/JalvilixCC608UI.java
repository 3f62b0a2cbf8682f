package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.util.EnhancedTextView;

/**
 * Class defining UI for Closed Caption Type 608
 *
 */
public class JalvilixCC608UI extends LinearLayout {

    /**
     * The Type 608 caption grid has 15 rows, and the inflated layout must hold at least this many
     * children.
     */
    private static final int NUM_ROWS = 15;
    private RelativeLayout[] layouts = new RelativeLayout[NUM_ROWS];
    private EnhancedTextView[] rows = new EnhancedTextView[NUM_ROWS];
    private Context context;
    private LinearLayout parentLayout;

    /**
     * Constructor for creating default layout with context of current application
     * and attribute set.
     *
     * @param context - Context of the current application
     * @param attrs - Various set of Attributes supported
     */
    public JalvilixCC608UI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Init function for adding necessary layouts to the view group
     *
     * @param context Context defining own specific context for itself.
     */
    private void init( Context context ) {
        this.context = context;
        // Inflated without a parent; the layout is attached by the addView call below.
        parentLayout = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.closed_caption_608,null);
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            // Each row container must be a RelativeLayout whose first child is an
            // EnhancedTextView; any other structure fails with a cast error here.
            layouts[rr] = (RelativeLayout) parentLayout.getChildAt( rr );
            rows[rr] = (EnhancedTextView) layouts[rr].getChildAt( 0 );
        }
        addView( parentLayout );
    }

    /**
     * Function to set Margin values on each Captions.
     *
     * @param left The value to set on left margin
     * @param top The value to set on top margin
     * @param right The value to set on right margin
     * @param bottom The value to set on bottom margin
     */
    public void setRowMargins( int left, int top, int right, int bottom ) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            // Applies the same margins to all rows, so rows cannot be styled individually through
            // this method.
            rows[rr].setMargins( left, top, right, bottom );
        }
    }

    /**
     * Method to clear all the rows.
     */
    public void clearRows() {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            rows[rr].clear();
        }
    }

    /**
     * Method to set the offsets for the X and Y positions of the rows
     *
     * @param dx The offset value for the X axis in integer
     * @param dy The offset value for the Y axis in integer
     */
    public void setRowOffsets( int dx, int dy ) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            rows[rr].setOffsets( dx, dy );
        }
    }

    /**
     * Method to set an outline to the rows.
     *
     * @param width The Line width
     * @param color The color value
     * @param join The paint joining value
     * @param miter The miter limit
     */
    public void setRowStroke( int width, int color, Paint.Join join, int miter ) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            rows[rr].setStroke( width, color, join, miter );
        }
    }

    /**
     * Method to returns layout-rows array
     * @return RelativeLayout array
     */
    public RelativeLayout[] getLayouts() {
        // Returns the internal array, not a copy; changes to it affect this view.
        return layouts;
    }

    /**
     * Method to return the parent layout
     * @return LinearLayout holding the rows
     */
    public LinearLayout getParentLayout() {
        return parentLayout;
    }

    /**
     * Method to returns text-rows array
     * @return TextView array
     */

    public TextView[] getRows() {
        // Also returns the internal array; the elements are EnhancedTextView instances.
        return rows;
    }

    /**
     * Method to set a background color.
     *
     * @param color The color value for background.
     */
    @Override
    public void setBackgroundColor( int color ) {
        // Colors the row containers rather than this view itself, so the view's own background
        // stays unchanged.
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            layouts[rr].setBackgroundColor( color );
        }
    }

    /**
     * Method to set a highlight color.
     *
     * @param color The color value to highlight.
     */
    public void setHighlightColor( int color ) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            // Highlight is the text view's own background, drawn on top of the container color set
            // by setBackgroundColor.
            rows[rr].setBackgroundColor( color );
        }
    }

    /**
     * Function to set the text appearance of the rows of EnhancedTextView.
     * @param resId The resource value of the text appearance.
     */
    public void setTextAppearance( int resId ) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            // The two-argument setTextAppearance is the older API, deprecated on newer Android
            // versions.
            rows[rr].setTextAppearance( context, resId );
        }
    }

    /**
     * Function to set the text color of the rows of EnhancedTextView.
     * @param color The color value of the text.
     */
    public void setTextColor( int color ) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            rows[rr].setTextColor( color );
        }
    }

    /**
     * Function to set the text size of the rows of EnhancedTextView.
     * @param dp The text size, mapped to a small, medium or large text appearance.
     */
    public void setTextSize( int dp ) {
        int resId;
        // Maps sizes to three appearances: 24 and above is Large, 18 to 23 is Medium, anything
        // below 18, including zero or negative values, is Small. The same thresholds are used by
        // the settings seekbar.
        if ( dp >= 24 ) {
            resId = android.R.style.TextAppearance_Large;
        } else if ( dp >= 18 ) {
            resId = android.R.style.TextAppearance_Medium;
        } else {
            resId = android.R.style.TextAppearance_Small;
        }

        setTextAppearance( resId );
    }

    /**
     * Function to set the Typeface such as fonts, typefaces or font style.
     * And based on that it applies the same to the rows of EnhancedTextView.
     * @param typeface The TypeFace object supporting each and every Style.
     */
    public void setTypeface( Typeface typeface) {
        for ( int rr=0; rr<NUM_ROWS; rr++ ) {
            rows[rr].setTypeface( typeface );
        }
    }

}
