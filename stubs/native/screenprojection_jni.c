/*
 * Stand-in for libscreenprojection_jni, the native frame buffer between Java and Unity's renderer
 * for screen projection. ScreenProjection.Nv21ToARGB writes the camera's NV21 frames into a
 * one-slot video buffer (Unity's renderer, not rebuilt, would write there too); ImageGenerator
 * drains it with haveVideoBuffer / consumeVideoBuffer / recycleVideoBuffer.
 */
#include "one_slot_buffer.h"

static one_slot_buffer video = ONE_SLOT_BUFFER_INIT;

JNIEXPORT void JNICALL Java_com_qualerix_uxr_screenprojection_ScreenProjection_Nv21ToARGB(
        JNIEnv *env, jclass clazz, jbyteArray nv21, jint width, jint height) {
    slot_write(env, &video, nv21, width * height * 3 / 2);
}

JNIEXPORT jboolean JNICALL Java_com_qualerix_uxr_screenprojection_data_ImageGenerator_haveVideoBuffer(
        JNIEnv *env, jclass clazz) {
    return slot_have(&video);
}

JNIEXPORT jbyteArray JNICALL Java_com_qualerix_uxr_screenprojection_data_ImageGenerator_consumeVideoBuffer(
        JNIEnv *env, jclass clazz) {
    return slot_consume(env, &video);
}

JNIEXPORT jint JNICALL Java_com_qualerix_uxr_screenprojection_data_ImageGenerator_recycleVideoBuffer(
        JNIEnv *env, jclass clazz) {
    return slot_recycle(&video);
}
