/*
 * Replaces YuvImage.compressToJpeg under Robolectric. It converts each pixel of the requested
 * rectangle from NV21 to RGB and writes the image with ImageIO's JPEG writer.
 */
package com.qualerix.uxr;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** The platform's NV21 JPEG encoder, which Robolectric lacks; used by the tests and the runner. */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    /**
     * The YuvImage this shadow stands behind, supplied by Robolectric and read for its bytes and
     * size.
     */
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = x + rect.left;
                int py = y + rect.top;
                int luma = nv21[py * w + px] & 0xff;
                // NV21 has a Y plane of w*h bytes, followed by one V,U pair for each 2x2 block.
                // Row py/2 picks the pair's row, and px & ~1 rounds x down to the pair's start.
                // For w=640, h=512, px=3, py=5 the index is 327680 + 2*640 + 2 = 328962.
                int uv = w * h + (py / 2) * w + (px & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Standard YUV-to-RGB factors; clamp keeps each channel within 0..255 before it is
                // packed into the int pixel.
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        try {
            // ImageIO.write returns false when it has no "jpg" writer. An IOException also yields
            // false.
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
