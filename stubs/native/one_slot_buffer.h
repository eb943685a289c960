/*
 * Stand-in helper for the native frame buffers between Java and Unity's renderer: a one-slot
 * buffer. A write fills the slot when it is free (a frame that finds it full is dropped), a
 * consume hands back a copy of what was written, and a recycle frees the slot for the next write.
 */
#ifndef ONE_SLOT_BUFFER_H
#define ONE_SLOT_BUFFER_H

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    pthread_mutex_t lock;
    unsigned char *data;
    jsize size;
    int full;
} one_slot_buffer;

#define ONE_SLOT_BUFFER_INIT { PTHREAD_MUTEX_INITIALIZER, NULL, 0, 0 }

/* Copies len bytes of the array into the slot; returns 0, or -1 when the slot is still full. */
static int slot_write(JNIEnv *env, one_slot_buffer *slot, jbyteArray array, jsize len) {
    int ret = -1;
    if (array == NULL) return ret;
    jsize have = (*env)->GetArrayLength(env, array);
    if (len <= 0 || len > have) len = have;
    pthread_mutex_lock(&slot->lock);
    if (!slot->full) {
        if (slot->size != len) {
            free(slot->data);
            slot->data = malloc(len);
            slot->size = slot->data ? len : 0;
        }
        if (slot->data) {
            (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) slot->data);
            slot->full = 1;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&slot->lock);
    return ret;
}

static jboolean slot_have(one_slot_buffer *slot) {
    pthread_mutex_lock(&slot->lock);
    jboolean full = slot->full ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&slot->lock);
    return full;
}

/* A copy of the slot's frame, or null when it is empty. */
static jbyteArray slot_consume(JNIEnv *env, one_slot_buffer *slot) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&slot->lock);
    if (slot->full) {
        out = (*env)->NewByteArray(env, slot->size);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, slot->size, (const jbyte *) slot->data);
    }
    pthread_mutex_unlock(&slot->lock);
    return out;
}

static jint slot_recycle(one_slot_buffer *slot) {
    pthread_mutex_lock(&slot->lock);
    slot->full = 0;
    pthread_mutex_unlock(&slot->lock);
    return 0;
}

#endif
