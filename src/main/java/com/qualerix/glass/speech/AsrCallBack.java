package com.qualerix.glass.speech;

/**
 * 语音识别回调结果
 */
public abstract class AsrCallBack extends ISpeechAsrListener.Stub {
}
