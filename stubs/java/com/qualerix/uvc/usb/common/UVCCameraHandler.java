/*
 * Stand-in for the UVC camera library (native driver). A camera that opens on a USB device with a
 * video interface, lists its preview sizes, keeps its control values by flag, and while previewing
 * makes an NV21 frame from the clock every FRAME_INTERVAL_MS for the preview listeners, for a
 * surface when one is given, and for a recording (a YUV4MPEG2 file, as there is no encoder here).
 * A still is the current frame written as PNG or JPEG. All work and callbacks run on the camera
 * thread, in the order a real camera reports them.
 */
package com.qualerix.uvc.usb.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.qualerix.uvc.usb.Size;
import com.qualerix.uvc.usb.USBMonitor;
import com.qualerix.uvc.usb.encoder.RecordParams;
import com.qualerix.uvc.usb.widget.CameraViewInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Open, close, release, preview, still and recording calls post their work to one camera thread,
 * where it runs in call order; the frame task reposts itself until stopPreviewNow removes it.
 * Unlike a driver that talks to the camera, nothing here uses the USB connection after open checks
 * it. Control values live only in a map, clamped to fixed ranges. getSupportedPreviewSizes gives
 * the same three sizes for any format. createHandler reads neither the view nor encoderType nor
 * format, so frames reach a view only through a surface passed to startPreview.
 */
public class UVCCameraHandler extends AbstractUVCCameraHandler {
    private static final String TAG = "UVCCameraHandler";
    private static final long FRAME_INTERVAL_MS = 66;
    private static final int[][] SIZES = {{1280, 720}, {640, 512}, {640, 480}};
    /** {min, max, default} of each control, keyed by the flag callers use. */
    private static final Map<Integer, int[]> CONTROLS = new HashMap<>();

    static {
        CONTROLS.put(131072, new int[]{0, 1, 1});  // auto focus
        CONTROLS.put(1024, new int[]{0, 100, 0});  // zoom
        CONTROLS.put(2, new int[]{1, 8, 2});       // exposure mode (1 manual, 2 auto, 4, 8)
        CONTROLS.put(8, new int[]{1, 1000, 100});  // exposure
    }

    private final HandlerThread mThread = new HandlerThread("UVCCamera");
    private final Handler mHandler;
    private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnPreViewResultListener> mPreviewListeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> mValues = new HashMap<>();
    private volatile boolean mOpened;
    private volatile boolean mPreviewing;
    private volatile boolean mRecording;
    private int mWidth;
    private int mHeight;
    private Surface mSurface;
    /** True when mSurface was made here from a SurfaceTexture, so it is released here too. */
    private boolean mOwnSurface;
    private byte[] mFrame;
    private OutputStream mRecordOut;
    private String mRecordPath;
    private OnEncodeResultListener mEncodeListener;

    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            if (!mPreviewing) {
                return;
            }
            long now = System.currentTimeMillis();
            byte[] frame = makeFrame(now);
            mFrame = frame;
            for (OnPreViewResultListener listener : mPreviewListeners) {
                listener.onPreviewResult(frame, now);
            }
            drawToSurface(frame);
            if (mRecording) {
                writeRecordFrame(frame, now);
            }
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private UVCCameraHandler(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (Map.Entry<Integer, int[]> e : CONTROLS.entrySet()) {
            mValues.put(e.getKey(), e.getValue()[2]);
        }
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * The view and encoder type are the real library's; frames here are NV21 whatever the format.
     */
    public static UVCCameraHandler createHandler(CameraViewInterface view, int encoderType, int width, int height, int format) {
        return new UVCCameraHandler(width, height);
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mHandler.post(() -> {
            if (mOpened) {
                return;
            }
            if (ctrlBlock == null || ctrlBlock.getConnection() == null || !hasVideoInterface(ctrlBlock.getDevice())) {
                notifyCallbacks(c -> c.onError(new IllegalStateException("no UVC camera to open")));
                return;
            }
            mOpened = true;
            Log.i(TAG, "open " + ctrlBlock.getDevice().getProductName());
            notifyCallbacks(CameraCallback::onOpen);
        });
    }

    public void close() {
        mHandler.post(() -> {
            stopRecordingNow();
            stopPreviewNow();
            if (mOpened) {
                mOpened = false;
                notifyCallbacks(CameraCallback::onClose);
            }
        });
    }

    /**
     * Closes the camera, then ends its thread; the handler is not used again.
     */
    public void release() {
        close();
        mHandler.post(() -> {
            mCallbacks.clear();
            mPreviewListeners.clear();
            mThread.quitSafely();
        });
    }

    public boolean isOpened() {
        return mOpened;
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * surface may be null (frames reach the listeners only), a Surface or a SurfaceTexture.
     */
    public void startPreview(Object surface, int width, int height, int format) {
        mHandler.post(() -> {
            if (!mOpened) {
                notifyCallbacks(c -> c.onError(new IllegalStateException("camera is not open")));
                return;
            }
            stopPreviewNow();
            mWidth = width;
            mHeight = height;
            mOwnSurface = surface instanceof SurfaceTexture;
            if (mOwnSurface) {
                mSurface = new Surface((SurfaceTexture) surface);
            } else if (surface instanceof Surface) {
                mSurface = (Surface) surface;
            }
            mPreviewing = true;
            Log.i(TAG, "startPreview " + width + "x" + height + " surface " + mSurface);
            notifyCallbacks(CameraCallback::onStartPreview);
            mHandler.post(mFrameTask);
        });
    }

    public void stopPreview() {
        mHandler.post(this::stopPreviewNow);
    }

    public void setOnPreViewResultListener(OnPreViewResultListener listener) {
        if (listener != null && !mPreviewListeners.contains(listener)) {
            mPreviewListeners.add(listener);
        }
    }

    public void removeOnPreviewResultListener(OnPreViewResultListener listener) {
        mPreviewListeners.remove(listener);
    }

    public void addCallback(CameraCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(CameraCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Writes the current frame (a fresh one when none is previewing) to path: PNG for a ".png"
     * name, JPEG otherwise.
     */
    public void captureStill(String path, OnCaptureListener listener) {
        mHandler.post(() -> {
            if (!mOpened) {
                return;
            }
            byte[] frame = mPreviewing && mFrame != null ? mFrame : makeFrame(System.currentTimeMillis());
            int[] argb = new int[mWidth * mHeight];
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    argb[y * mWidth + x] = argbAt(frame, x, y);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (OutputStream out = new FileOutputStream(path)) {
                bitmap.compress(format, 90, out);
            } catch (IOException e) {
                notifyCallbacks(c -> c.onError(e));
                return;
            }
            if (listener != null) {
                listener.onCaptureResult(path);
            }
        });
    }

    /**
     * Records the preview's frames to params' path; with no params the frames reach the listener
     * only.
     */
    public void startRecording(RecordParams params, OnEncodeResultListener listener) {
        mHandler.post(() -> {
            if (!mOpened || mRecording) {
                return;
            }
            mEncodeListener = listener;
            mRecordPath = params != null ? params.getRecordPath() : null;
            if (mRecordPath != null) {
                try {
                    File parent = new File(mRecordPath).getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    mRecordOut = new BufferedOutputStream(new FileOutputStream(mRecordPath));
                    mRecordOut.write(("YUV4MPEG2 W" + mWidth + " H" + mHeight + " F" + (1000 / FRAME_INTERVAL_MS) + ":1 Ip A1:1 C420jpeg\n").getBytes());
                } catch (IOException e) {
                    notifyCallbacks(c -> c.onError(e));
                    return;
                }
            }
            mRecording = true;
            notifyCallbacks(CameraCallback::onStartRecording);
        });
    }

    public void stopRecording() {
        mHandler.post(this::stopRecordingNow);
    }

    public boolean checkSupportFlag(int flag) {
        return CONTROLS.containsKey(flag);
    }

    /**
     * 17, 18 and 19 give the exposure's min, max and default; -1 for a control the camera lacks.
     */
    public synchronized int getValue(int flag) {
        if (flag >= 17 && flag <= 19) {
            return CONTROLS.get(8)[flag - 17];
        }
        Integer value = mValues.get(flag);
        return value == null ? -1 : value;
    }

    /**
     * Keeps the value within the control's range and returns what is kept.
     */
    public synchronized int setValue(int flag, int value) {
        int[] range = CONTROLS.get(flag);
        if (range == null) {
            return -1;
        }
        int kept = Math.max(range[0], Math.min(range[1], value));
        mValues.put(flag, kept);
        return kept;
    }

    public synchronized int resetValue(int flag) {
        int[] range = CONTROLS.get(flag);
        return range == null ? -1 : setValue(flag, range[2]);
    }

    /**
     * A one-shot focus: this camera's image is always sharp, so it only logs.
     */
    public void startCameraFoucs() {
        Log.i(TAG, "startCameraFoucs");
    }

    public List<Size> getSupportedPreviewSizes(int format) {
        List<Size> sizes = new ArrayList<>();
        for (int[] size : SIZES) {
            sizes.add(new Size(size[0], size[1]));
        }
        return sizes;
    }

    private void stopPreviewNow() {
        if (!mPreviewing) {
            return;
        }
        mPreviewing = false;
        mHandler.removeCallbacks(mFrameTask);
        if (mOwnSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        notifyCallbacks(CameraCallback::onStopPreview);
    }

    private void stopRecordingNow() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        if (mRecordOut != null) {
            try {
                mRecordOut.close();
            } catch (IOException e) {
                Log.w(TAG, "closing the recording failed", e);
            }
            mRecordOut = null;
        }
        notifyCallbacks(CameraCallback::onStopRecording);
        if (mEncodeListener != null && mRecordPath != null) {
            mEncodeListener.onRecordResult(mRecordPath);
        }
    }

    private void writeRecordFrame(byte[] nv21, long now) {
        int ySize = mWidth * mHeight;
        if (mRecordOut != null && nv21.length == ySize * 3 / 2) {
            byte[] u = new byte[ySize / 4];
            byte[] v = new byte[ySize / 4];
            for (int i = 0; i < u.length; i++) {
                v[i] = nv21[ySize + 2 * i];
                u[i] = nv21[ySize + 2 * i + 1];
            }
            try {
                mRecordOut.write("FRAME\n".getBytes());
                mRecordOut.write(nv21, 0, ySize);
                mRecordOut.write(u);
                mRecordOut.write(v);
            } catch (IOException e) {
                notifyCallbacks(c -> c.onError(e));
            }
        }
        if (mEncodeListener != null) {
            mEncodeListener.onEncodeResult(nv21, 0, nv21.length, now, 1);
        }
    }

    /**
     * Draws the frame, sampled every 8th pixel, onto the surface; a surface that fails is dropped.
     */
    private void drawToSurface(byte[] frame) {
        if (mSurface == null) {
            return;
        }
        int w = Math.max(1, mWidth / 8);
        int h = Math.max(1, mHeight / 8);
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = argbAt(frame, x * 8, y * 8);
            }
        }
        try {
            Canvas canvas = mSurface.lockCanvas(null);
            Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            mSurface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            Log.w(TAG, "preview surface dropped: " + e);
            mSurface = null;
        }
    }

    /**
     * Horizontal bands of light that move up one row each 10 ms, in a hue that turns once in
     * about six seconds.
     */
    private byte[] makeFrame(long now) {
        int ySize = mWidth * mHeight;
        byte[] nv21 = new byte[ySize * 3 / 2];
        int phase = (int) (now / 10);
        for (int y = 0; y < mHeight; y++) {
            Arrays.fill(nv21, y * mWidth, (y + 1) * mWidth, (byte) ((y + phase) & 0xff));
        }
        byte v = (byte) (128 + 60 * Math.sin(now / 1000.0));
        byte u = (byte) (128 + 60 * Math.cos(now / 1000.0));
        for (int i = ySize; i + 1 < nv21.length; i += 2) {
            nv21[i] = v;
            nv21[i + 1] = u;
        }
        return nv21;
    }

    private int argbAt(byte[] nv21, int x, int y) {
        int uv = mWidth * mHeight + (y / 2) * mWidth + (x & ~1);
        int lum = nv21[y * mWidth + x] & 0xff;
        int v = (nv21[uv] & 0xff) - 128;
        int u = (nv21[uv + 1] & 0xff) - 128;
        int r = clamp(lum + (int) (1.402f * v));
        int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
        int b = clamp(lum + (int) (1.772f * u));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    private static boolean hasVideoInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private void notifyCallbacks(Consumer<CameraCallback> event) {
        for (CameraCallback callback : mCallbacks) {
            try {
                event.accept(callback);
            } catch (RuntimeException e) {
                Log.w(TAG, "camera callback failed", e);
            }
        }
    }
}
