/*
 * Creates an external OES texture and a SurfaceTexture on the caller's GL thread, then wires the
 * RKGlassCamera singleton so that plugging in the glasses opens the camera and a successful open
 * starts a 1280x720 preview into that SurfaceTexture. Camera frames only raise a volatile flag,
 * and updateTexImage consumes it on the GL thread. deInitByUnity reverses the setup. initByUnity
 * must run before any camera event, because onOpen uses mSurfaceTexture.
 */
package com.qualerix.axr.phone.glasscamera.unitybridge;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.util.Log;

import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.axr.phone.glasscamera.callback.OnGlassCameraConnectListener;

@Deprecated
public class UVCCameraBridge {
    private static final String TAG = UVCCameraBridge.class.getSimpleName();
    private SurfaceTexture mSurfaceTexture;
    /**
     * glGenTextures writes ids into an array, so the single texture id is kept in this one-element
     * array and reset to 0 once deleted.
     */
    private final int[] textures = new int[1];
    /**
     * Volatile because the frame listener may set it on a thread other than the GL thread that
     * reads and clears it.
     */
    private volatile boolean isFrameAvailable = false;

    /**
     * Must run on a thread with a current GL context. width and height are only logged, since the
     * preview size is fixed in onOpen.
     */
    public void initByUnity(int width, int height) {
        Log.i(TAG, "initByUnity width: " + width + " height: " + height);

        // 将纹理 0 激活为当前纹理单元
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // 生成一个 OpenGL ES 纹理对象
        GLES30.glGenTextures(1, textures, 0);
        // 记录纹理 id
        int textureId0 = textures[0];
        // 将纹理 id 绑定到 OES_EGL_IMAGE_EXTERNAL 纹理
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId0);
        // 配置纹理参数
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        // External OES textures have no mipmaps, so only NEAREST or LINEAR filtering applies here.
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        // 设置纹理边缘拉伸方式为截取
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        // Binds the stream to textureId0, so each latched camera frame becomes what that texture
        // samples.
        mSurfaceTexture = new SurfaceTexture(textureId0);
        // Does no GL work here because this callback may not run on the GL thread; it only marks a
        // frame as ready.
        mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
            isFrameAvailable = true;
        });

        // On connect the camera is opened, and the later onOpen callback starts the preview.
        RKGlassCamera.getInstance().init(new OnGlassCameraConnectListener() {
            @Override
            public void onGlassCameraConnected(UsbDevice device) {
                Log.i(TAG, "onGlassCameraConnected");
                RKGlassCamera.getInstance().openCamera();
            }

            @Override
            public void onGlassCameraDisconnected() {
                Log.i(TAG, "onGlassCameraDisconnected");
                // Preview is stopped before the camera is closed, the same order deInitByUnity
                // uses.
                RKGlassCamera.getInstance().stopPreview();
                RKGlassCamera.getInstance().closeCamera();
            }
        });
        RKGlassCamera.getInstance().setCameraCallback(new RKGlassCamera.QualerixCameraCallback() {
            @Override
            public void onOpen() {
                Log.i(TAG, "onOpen");
                // Always 1280x720, whatever size initByUnity received.
                RKGlassCamera.getInstance().startPreview(mSurfaceTexture, 1280, 720);
            }

            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
            }

            @Override
            public void onStartPreview() {
                Log.i(TAG, "onStartPreview");
            }

            @Override
            public void onStopPreview() {
                Log.i(TAG, "onStopPreview");
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onStartRecording() {
                Log.i(TAG, "onStartRecording");
            }

            @Override
            public void onStopRecording() {
                Log.i(TAG, "onStopRecording");
            }
        });
    }

    /**
     * Stops the preview before closing the camera, as on disconnect, then releases the
     * SurfaceTexture and the texture made by initByUnity.
     */
    public void deInitByUnity() {
        Log.i(TAG, "deInitByUnity");
        RKGlassCamera.getInstance().stopPreview();
        RKGlassCamera.getInstance().closeCamera();
        GLES30.glDeleteTextures(1, textures, 0);
        textures[0] = 0;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        // Cleared so that a later updateTexImage does nothing, and a second deInitByUnity skips
        // the release.
        mSurfaceTexture = null;
    }

    /**
     * Call on the GL thread. Latches at most one frame per call, however many arrived. The flag is
     * cleared before the latch, so a frame that arrives meanwhile is kept for the next call. Does
     * nothing before initByUnity and after deInitByUnity.
     */
    public void updateTexImage() {
        if (isFrameAvailable && mSurfaceTexture != null) {
            isFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
        }
    }

    /**
     * Only reads the flag; updateTexImage is what clears it.
     */
    public boolean isFrameAvailable() {
        return isFrameAvailable;
    }

}
