/*
 * Plays the instruction sound from R.raw.audio_instruct through a SoundPool with one stream. The
 * constructor loads the sound, and the load-complete listener sets loaded. startPlay only works
 * after that and while playing is false. stopPlay or clearPlayState resets playing so the sound
 * can play again. release unloads the sound and frees the pool; onDestroy also drops the
 * AudioManager.
 */
package com.qualerix.glass.instruct.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.qualerix.glass.instruc.R;

public class SoundPoolUtil {
    private final static String TAG = SoundPoolUtil.class.getSimpleName();

    private boolean playing = false; // 播放标识
    private boolean loaded = false; // 是否加载完成
    private int openSoundId; // 创建播放对象的id
    private int openStreamId; // 音频流
    private AudioManager audioManager; //音频管理器
    private SoundPool soundPool;

    public SoundPoolUtil(Context context) {
        // With one stream, starting a new sound would take over any stream already playing in this
        // pool.
        int maxStream = 1; //最大支持多少音频

        // 初始化音频资源
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            soundPool = builder.setMaxStreams(maxStream).build();
        } else {
            soundPool = new SoundPool(maxStream, AudioManager.STREAM_MUSIC, 0);
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // loaded turns true on any completion callback; the status argument is not
                // checked.
                loaded = true;
            }
        });

        // 装载音频文件
        try (AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(R.raw.audio_instruct)) {
            // If loading throws, openSoundId stays 0 and loaded never turns true, so startPlay
            // does nothing.
            openSoundId = soundPool.load(fileDescriptor, 1);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("SoundPoolUtil", "audio_instruct.wav load error : " + e.getMessage());
        }
    }

    /**
     * 播放audio_instruct.wav音频
     */
    public void startPlay() {
        if (loaded && !playing) {
            Log.d(TAG, "startPlay() call start 1.0");
            // A loop value of 0 plays the sound once. playing stays true afterwards until stopPlay
            // or clearPlayState, so further startPlay calls are skipped until then.
            openStreamId = soundPool.play(openSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            playing = true;
            Log.d(TAG, "startPlay() call end ");
        }
    }

    /**
     * 停止播放audio_instruct.wav音频
     */
    public void stopPlay() {
        if (playing) {
            Log.d(TAG, "stopPlay() call start ");
            soundPool.stop(openStreamId); //相当于Stop, 而且不能再Resume
            playing = false;
            Log.d(TAG, "stopPlay() call end ");
        }
    }

    /**
     * 结束播放状态
     */
    public void clearPlayState() {
        // Resets only the flag, without stopping the stream, so the next startPlay can play again.
        playing = false;
    }

    /**
     * 释放资源
     */
    public void release() {
        //删除已加载的播放对象（openSoundId）
        if (soundPool != null) {
            // Guarded by the null check so that release can be called more than once; after it,
            // startPlay or stopPlay with playing true would reach a null pool.
            soundPool.unload(openSoundId);
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * 资源释放
     */
    public void onDestroy() {
        release();
        audioManager = null;
    }
}
