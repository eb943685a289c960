/*
 * Stand-in for the native frame buffer between Java and Unity's renderer (libdatatransfer_jni):
 * a one-slot mailbox for UVCCameraControl's natives. A frame written while the slot is free is
 * kept, with its time, until it is read back once (or recycled); then the slot is free again.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *buffer;
static size_t capacity;
static size_t length;
static jlong stamp;
static int full;
static int dataType;

#define JNI_NAME(name) Java_com_qualerix_uxr_usbdevice_UVCCameraControl_##name

/* Room for one NV21 frame of width x height; the type tells the reader what the bytes are. */
JNIEXPORT void JNICALL JNI_NAME(mallocBuffer)(JNIEnv *env, jclass cls, jint width, jint height, jint type) {
    pthread_mutex_lock(&lock);
    free(buffer);
    capacity = width > 0 && height > 0 ? (size_t) width * height * 3 / 2 : 0;
    buffer = capacity ? malloc(capacity) : NULL;
    if (!buffer) capacity = 0;
    length = 0;
    full = 0;
    dataType = type;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL JNI_NAME(freeBuffer)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free(buffer);
    buffer = NULL;
    capacity = length = 0;
    full = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(haveDataInBuffer)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int result = full;
    pthread_mutex_unlock(&lock);
    return result ? JNI_TRUE : JNI_FALSE;
}

/* Returns the bytes kept, or -1 with no buffer, a full slot, or a frame larger than the buffer. */
JNIEXPORT jint JNICALL JNI_NAME(writeDataToBuffer)(JNIEnv *env, jclass cls, jbyteArray data, jlong timeStamp) {
    if (data == NULL) return -1;
    jsize size = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&lock);
    if (!buffer || full || (size_t) size > capacity) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) buffer);
    length = size;
    stamp = timeStamp;
    full = 1;
    pthread_mutex_unlock(&lock);
    return size;
}

/* The kept frame, once; null when the slot is empty. */
JNIEXPORT jbyteArray JNICALL JNI_NAME(readDataFromBuffer)(JNIEnv *env, jclass cls) {
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    if (full) {
        result = (*env)->NewByteArray(env, (jsize) length);
        if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) buffer);
        full = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Frees the slot without reading it. */
JNIEXPORT jint JNICALL JNI_NAME(recycleBuffer)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    full = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}
