/*
 * Holds one immutable width and height pair, stored as given with no check for zero or negative
 * values.
 */
package com.qualerix.axr.phone.glasscamera.data;

/**
 * A preview size the glasses' camera supports.
 */
public class GlassPreviewSize {
    private final int width;
    private final int height;

    public GlassPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
