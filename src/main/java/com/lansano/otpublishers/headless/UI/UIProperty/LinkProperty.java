package com.lansano.otpublishers.headless.UI.UIProperty;

/**
 * A link of the consent UI and its colour.
 */
public class LinkProperty {
    private final String color;

    public LinkProperty(String color) {
        this.color = color;
    }

    public String getColor() { return color; }
}
