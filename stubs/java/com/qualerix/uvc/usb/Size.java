/*
 * Stand-in for the UVC camera library (native driver): a preview size the camera offers.
 */
package com.qualerix.uvc.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
