/*
 * Encodes NV21 frames to H.264 and writes them into an MP4 through one shared instance. The call
 * order is initMediaMuxer, initVideoEncoder, startEncoder, put for each frame, then stopEncoder
 * and release. Every public method is synchronized because the frame thread and Unity's thread
 * share the codec, muxer and track state. The muxer track is added only when drain sees the
 * encoder's output format, and output arriving before that is not written.
 */
package com.qualerix.uxr.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.qualerix.unitycallbridge.log.LogX;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * An H.264 video encoder (MediaCodec) feeding a MediaMuxer that writes an MP4. Frames come in as
 * NV21 from the recorder's thread; start, stop and release come from Unity's thread.
 */
public class AVMediaMuxer {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 ms wait for codec buffers, in microseconds as MediaCodec expects.
     */
    private static final long TIMEOUT_US = 10000;

    private static final AVMediaMuxer sInstance = new AVMediaMuxer();

    private MediaMuxer mMuxer;
    private MediaCodec mVideoEncoder;
    /**
     * -1 until drain adds the track; initMediaMuxer resets it.
     */
    private int mVideoTrack = -1;
    private boolean mMuxerStarted;
    /**
     * System.nanoTime at start, the zero point for default timestamps.
     */
    private long mStartTimeNs;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public static AVMediaMuxer getInstance() {
        return sInstance;
    }

    public synchronized void initMediaMuxer(String filePath) {
        LogX.i("initMediaMuxer: " + filePath);
        try {
            // Parent folders are created first so the muxer can create its file.
            File parent = new File(filePath).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            mMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mVideoTrack = -1;
            mMuxerStarted = false;
        } catch (Exception e) {
            LogX.e("initMediaMuxer", e);
        }
    }

    public synchronized void initVideoEncoder(int width, int height, int fps) {
        LogX.i("initVideoEncoder " + width + "x" + height + "@" + fps);
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // Semi-planar YUV 420 matches what put fills: a Y plane, then interleaved chroma
            // pairs.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel per second; for example, 1280x720 asks for 3,686,400 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // The interval is in seconds, so the encoder aims for a key frame each second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mVideoEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            LogX.e("initVideoEncoder", e);
            // Nulled so startEncoder and put treat the encoder as not initialised.
            mVideoEncoder = null;
        }
    }

    public synchronized void startEncoder() {
        if (mVideoEncoder == null || mMuxer == null) {
            LogX.e("startEncoder: not initialized");
            return;
        }
        mVideoEncoder.start();
        // Taken after start so default timestamps begin near zero.
        mStartTimeNs = System.nanoTime();
    }

    /**
     * Encodes one NV21 frame; a null presentation time stamps it with the time since start.
     */
    public synchronized void put(byte[] nv21, Long presentationTimeUs) {
        if (mVideoEncoder == null || nv21 == null) {
            return;
        }
        // Nanoseconds divided by 1000 give microseconds, the unit queueInputBuffer takes.
        long pts = presentationTimeUs != null ? presentationTimeUs : (System.nanoTime() - mStartTimeNs) / 1000;
        // Waits up to 10 ms for an input buffer. If none is free, the frame is skipped but output
        // is still drained.
        int index = mVideoEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = mVideoEncoder.getInputBuffer(index);
            input.clear();
            // Copies no more than the buffer holds, so an oversized frame is cut.
            int size = Math.min(nv21.length, input.remaining());
            input.put(nv21, 0, size);
            // The encoder takes NV12: swap each V,U pair after the Y plane.
            int ySize = size * 2 / 3;
            for (int i = ySize; i + 1 < size; i += 2) {
                input.put(i, nv21[i + 1]);
                input.put(i + 1, nv21[i]);
            }
            mVideoEncoder.queueInputBuffer(index, 0, size, pts, 0);
        }
        // A non-blocking drain after each frame keeps the encoder's output buffers from filling
        // up.
        drain(false);
    }

    private void drain(boolean endOfStream) {
        int tries = 0;
        while (true) {
            // Normal drains poll once with no wait; the final drain waits 10 ms per try.
            int index = mVideoEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At end of stream it gives up after the eleventh empty poll, about 110 ms in all.
                if (!endOfStream || ++tries > 10) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only start once the encoder's output format is known, so the track
                // is added and the muxer started here.
                mVideoTrack = mMuxer.addTrack(mVideoEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = mVideoEncoder.getOutputBuffer(index);
                // Codec config buffers are skipped because the track format already carries them.
                // Output reaching here before the muxer started is released unwritten.
                boolean config = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (mMuxerStarted && !config && mBufferInfo.size > 0) {
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mVideoTrack, output, mBufferInfo);
                }
                // Every dequeued buffer is handed back, written or not, or the encoder runs out of
                // output buffers.
                mVideoEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Sends end of stream, writes what the encoder still holds and stops it. */
    public synchronized void stopEncoder() {
        if (mVideoEncoder == null) {
            return;
        }
        try {
            int index = mVideoEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // An empty buffer flagged end of stream tells the encoder to flush what it still
                // holds.
                long pts = (System.nanoTime() - mStartTimeNs) / 1000;
                mVideoEncoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            mVideoEncoder.stop();
        } catch (Exception e) {
            LogX.e("stopEncoder", e);
        }
    }

    /** Releases the encoder and finishes the MP4 file. */
    public synchronized void release() {
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mMuxer != null) {
            try {
                // MediaMuxer throws on stop if it never started, so a recording with no track only
                // releases.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
            } catch (Exception e) {
                LogX.e("release", e);
            }
            mMuxer = null;
            mMuxerStarted = false;
        }
    }
}
