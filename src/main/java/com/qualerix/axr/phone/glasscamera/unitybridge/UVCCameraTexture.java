package com.qualerix.axr.phone.glasscamera.unitybridge;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;

import com.qualerix.logger.RKLogger;

/**
 * Owns an external OES texture and the SurfaceTexture that feeds it; pass getSurfaceTexture to the
 * camera preview. Methods that touch GL need the context current.
 */
public class UVCCameraTexture {
    private static final String TAG = UVCCameraBridge.class.getSimpleName() + " ";
    private SurfaceTexture mSurfaceTexture;
    private final int[] textures = new int[1];
    private volatile boolean isFrameAvailable = false;

    public void init() {
        RKLogger.i(TAG + "init");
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
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        // 设置纹理边缘拉伸方式为截取
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        mSurfaceTexture = new SurfaceTexture(textureId0);
        mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
            isFrameAvailable = true;
        });
    }

    /**
     * Null before init and after deInit.
     */
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void deInit() {
        RKLogger.i(TAG, TAG + "deInit");
        GLES30.glDeleteTextures(1, textures, 0);
        textures[0] = 0;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        // Cleared so that a second deInit skips release, and deletes only texture 0, which GL
        // ignores.
        mSurfaceTexture = null;
    }

    /**
     * Updates at most one frame per call. The flag is cleared before the update, so a frame that
     * arrives meanwhile is kept for the next call. Does nothing before init and after deInit.
     */
    public void updateTexImage() {
        if (isFrameAvailable && mSurfaceTexture != null) {
            isFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
        }
    }

    public boolean isFrameAvailable() {
        return isFrameAvailable;
    }
}
