/*
 * Stand-in for the UVC camera library (native driver): a TextureView that offers its surface for
 * the camera preview and reports the surface's life to a CameraViewInterface.Callback.
 */
package com.qualerix.uvc.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * The requested aspect ratio is only stored and returned, since onMeasure is not overridden here,
 * so setAspectRatio does not change the view's measured size in this stub.
 */
public class UVCCameraTextureView extends TextureView implements TextureView.SurfaceTextureListener, CameraViewInterface {
    private double mRequestedAspect = -1.0;
    private Callback mCallback;
    private Surface mPreviewSurface;

    public UVCCameraTextureView(Context context) {
        this(context, null, 0);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        mRequestedAspect = aspectRatio;
    }

    @Override
    public void setAspectRatio(int width, int height) {
        setAspectRatio(width / (double) height);
    }

    @Override
    public double getAspectRatio() {
        return mRequestedAspect;
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Surface getSurface() {
        if (mPreviewSurface == null && getSurfaceTexture() != null) {
            mPreviewSurface = new Surface(getSurfaceTexture());
        }
        return mPreviewSurface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCallback != null) {
            mCallback.onSurfaceCreated(this, getSurface());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mCallback != null) {
            mCallback.onSurfaceChanged(this, getSurface(), width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCallback != null) {
            mCallback.onSurfaceDestroy(this, getSurface());
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
