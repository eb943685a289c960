/*
 * Stand-in for the Cardboard renderer's native Unity plug-in (libGfxPluginCardboard); the renderer
 * itself is not rebuilt. It accepts UXRATWActivity's surface and vsync calls, keeps the last values,
 * counts the calls and logs them through android.util.Log (tag "GfxPluginCardboard") as the real
 * plug-in logs to logcat: each surface, and the 1st and every 100th vsync.
 */
#include <jni.h>
#include <stdio.h>

static jobject g_surface;
static long g_surface_calls;
static long g_vsync_calls;
static jlong g_last_vsync;
static jlong g_last_delta;

static void log_info(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GfxPluginCardboard"),
                                (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL
Java_com_qualerix_uxrunityplugin_atw_UXRATWActivity_nativeSetSurface(JNIEnv *env, jclass clazz, jobject surface) {
    char msg[96];
    if (g_surface != NULL) {
        (*env)->DeleteGlobalRef(env, g_surface);
    }
    g_surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
    g_surface_calls++;
    snprintf(msg, sizeof msg, "surface %s (call %ld)", surface != NULL ? "set" : "cleared", g_surface_calls);
    log_info(env, msg);
}

JNIEXPORT void JNICALL
Java_com_qualerix_uxrunityplugin_atw_UXRATWActivity_nativeVSYNC(JNIEnv *env, jclass clazz, jlong vsyncTime, jlong deltaTime) {
    char msg[128];
    g_last_vsync = vsyncTime;
    g_last_delta = deltaTime;
    g_vsync_calls++;
    if (g_vsync_calls == 1 || g_vsync_calls % 100 == 0) {
        snprintf(msg, sizeof msg, "vsync %lld delta %lld (call %ld)", (long long) vsyncTime, (long long) deltaTime, g_vsync_calls);
        log_info(env, msg);
    }
}
