/*
 * Stand-in for the UVC camera library (native driver): a view the camera can preview into.
 */
package com.qualerix.uvc.usb.widget;

import android.view.Surface;

import com.qualerix.uvc.widget.IAspectRatioView;

public interface CameraViewInterface extends IAspectRatioView {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);

    /**
     * The view's surface, or null while it has none.
     */
    Surface getSurface();
}
