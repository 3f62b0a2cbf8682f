package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.util.UiListener;

/**
 * Caption overlay: plain text captions in a text view, CEA-608 captions decoded into the 608 row
 * grid, and the caption style settings menu on top. Built from the layout on the UI thread of an
 * Activity, which the 608 decoder draws through.
 */
public class JalvilixCCUI extends RelativeLayout {

    /**
     * The caption style the settings menu reads and changes.
     */
    public interface CaptionStyleListener {
        Typeface getTypeface();
        int getFontSize();
        void setFontSize(int size);
        void setTypeface(Typeface typeface);
    }

    private final TextView captionText;
    private final JalvilixCC608UI cc608Ui;
    private final Cc608Decoder decoder;
    private final JalvilixCCSettingsUI settingsUi;
    private UiListener listener;
    private boolean ccActive = false;
    private int fontSize;
    private Typeface typeface;

    public JalvilixCCUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        cc608Ui = new JalvilixCC608UI(context, null);
        addView(cc608Ui, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decoder = new Cc608Decoder(cc608Ui);

        captionText = new TextView(context);
        captionText.setTextColor(Color.WHITE);
        captionText.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        captionText.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(ALIGN_PARENT_BOTTOM);
        textParams.addRule(CENTER_HORIZONTAL);
        textParams.bottomMargin = 80;
        addView(captionText, textParams);
        // A long press on a caption opens the caption style settings
        captionText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onUiEvent(UiListener.UiAction.CC_SETTINGS_OPEN, null);
                return true;
            }
        });

        settingsUi = new JalvilixCCSettingsUI(context, null);
        addView(settingsUi, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        applyCcVisibility();
    }

    protected void setListener(UiListener listener) {
        this.listener = listener;
    }

    public void setClosedCaptionTextSize(int size) {
        captionStyle.setFontSize(size);
    }

    public void clearText() {
        captionText.setText("");
        decoder.clearCaptions();
    }

    public void showText(String text) {
        captionText.setText(text);
    }

    public boolean isCcShowing() {
        return ccActive;
    }

    /**
     * @return the new state, true when captions now show
     */
    public boolean toggleCc() {
        setCcActive(!ccActive);
        return ccActive;
    }

    public void setCcActive(boolean active) {
        ccActive = active;
        applyCcVisibility();
    }

    public void show608Caption(byte[] data) {
        decoder.decode(data);
    }

    public void openSettings() {
        settingsUi.show(captionStyle);
    }

    private void applyCcVisibility() {
        int visibility = ccActive ? VISIBLE : INVISIBLE;
        captionText.setVisibility(visibility);
        cc608Ui.setVisibility(visibility);
    }

    /**
     * The style the settings menu edits: applied to both the text captions and the 608 rows.
     */
    private final CaptionStyleListener captionStyle = new CaptionStyleListener() {
        @Override
        public Typeface getTypeface() {
            return typeface;
        }

        @Override
        public int getFontSize() {
            return fontSize;
        }

        @Override
        public void setFontSize(int size) {
            fontSize = size;
            captionText.setTextSize(size);
            cc608Ui.setTextSize(size);
        }

        @Override
        public void setTypeface(Typeface typeface) {
            JalvilixCCUI.this.typeface = typeface;
            captionText.setTypeface(typeface);
            cc608Ui.setTypeface(typeface);
        }
    };
}
