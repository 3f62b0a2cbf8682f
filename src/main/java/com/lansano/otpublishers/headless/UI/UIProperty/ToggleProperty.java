package com.lansano.otpublishers.headless.UI.UIProperty;

/**
 * A toggle of the consent UI: its value ("true" or "false") and its label.
 */
public class ToggleProperty {
    private final String value;
    private final TextProperty textProperty;

    public ToggleProperty(String value, TextProperty textProperty) {
        this.value = value;
        this.textProperty = textProperty;
    }

    public String getValue() { return value; }

    public TextProperty getTextProperty() { return textProperty; }
}
