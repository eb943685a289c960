/*
 * Supplies the glasses camera preview view as a UVCCameraTextureView subclass whose three
 * constructors pass straight to the parent and add no behaviour of their own;
 * RKGlassCamera.init(listener) builds one itself.
 */
package com.qualerix.axr.phone.glasscamera;

import android.content.Context;
import android.util.AttributeSet;

import com.qualerix.uvc.usb.widget.UVCCameraTextureView;

public class GlassUVCCameraTextureView extends UVCCameraTextureView {
    public GlassUVCCameraTextureView(Context context) {
        super(context);
    }

    public GlassUVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlassUVCCameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
