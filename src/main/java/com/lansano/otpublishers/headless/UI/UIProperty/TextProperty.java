package com.lansano.otpublishers.headless.UI.UIProperty;

/**
 * A text element of the consent UI: its colour, whether it shows, and its text.
 */
public class TextProperty {
    private final String color;
    private final boolean enabled;
    private final String text;

    public TextProperty(String color, boolean enabled, String text) {
        this.color = color;
        this.enabled = enabled;
        this.text = text;
    }

    public String getColor() { return color; }

    public boolean isEnabled() { return enabled; }

    public String getText() { return text; }
}
