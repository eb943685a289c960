/*
 * Stand-in for libscreenrecord_jni, the native frame buffers between Java and Unity's renderer
 * for screen recording. AVEncoder.Nv21ToARGB writes the camera's NV21 frames into a one-slot
 * video buffer (Unity's renderer, not rebuilt, would write there too) that ScreenRecord drains;
 * the audio slot has no writer on the Java side, so it stays empty.
 */
#include "one_slot_buffer.h"

static one_slot_buffer video = ONE_SLOT_BUFFER_INIT;
static one_slot_buffer audio = ONE_SLOT_BUFFER_INIT;

JNIEXPORT void JNICALL Java_com_qualerix_uxr_screenrecord_AVEncoder_Nv21ToARGB(
        JNIEnv *env, jclass clazz, jbyteArray nv21, jint width, jint height) {
    slot_write(env, &video, nv21, width * height * 3 / 2);
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_uxr_screenrecord_ScreenRecord_haveVideoBuffer(JNIEnv *env, jclass clazz) {
    return slot_have(&video);
}

JNIEXPORT jbyteArray JNICALL Java_com_qualerix_uxr_screenrecord_ScreenRecord_consumeVideoBuffer(JNIEnv *env, jclass clazz) {
    return slot_consume(env, &video);
}

JNIEXPORT jint JNICALL Java_com_qualerix_uxr_screenrecord_ScreenRecord_recycleVideoBuffer(JNIEnv *env, jclass clazz) {
    return slot_recycle(&video);
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_uxr_screenrecord_ScreenRecord_haveAudioBuffer(JNIEnv *env, jclass clazz) {
    return slot_have(&audio);
}

JNIEXPORT jbyteArray JNICALL Java_com_qualerix_uxr_screenrecord_ScreenRecord_consumeAudioBuffer(JNIEnv *env, jclass clazz) {
    return slot_consume(env, &audio);
}

JNIEXPORT jint JNICALL Java_com_qualerix_uxr_screenrecord_ScreenRecord_recycleAudioBuffer(JNIEnv *env, jclass clazz) {
    return slot_recycle(&audio);
}
