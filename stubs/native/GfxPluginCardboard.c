/*
 * Stand-in for the Cardboard renderer's native Unity plug-in (libGfxPluginCardboard); the renderer
 * itself is not rebuilt. It accepts the surface and vsync calls of UXRATWActivity, keeps the last
 * values and counts the calls; it prints each surface and the 1st and every 100th vsync to stdout.
 */
#include <jni.h>
#include <stdio.h>

static jobject g_surface;
static long g_surface_calls;
static long g_vsync_calls;
static jlong g_last_vsync;
static jlong g_last_delta;

JNIEXPORT void JNICALL
Java_com_qualerix_uxrunityplugin_atw_UXRATWActivity_nativeSetSurface(JNIEnv *env, jclass clazz, jobject surface) {
    if (g_surface != NULL) {
        (*env)->DeleteGlobalRef(env, g_surface);
    }
    g_surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
    g_surface_calls++;
    printf("GfxPluginCardboard: surface %s (call %ld)\n", surface != NULL ? "set" : "cleared", g_surface_calls);
    fflush(stdout);
}

JNIEXPORT void JNICALL
Java_com_qualerix_uxrunityplugin_atw_UXRATWActivity_nativeVSYNC(JNIEnv *env, jclass clazz, jlong vsyncTime, jlong deltaTime) {
    g_last_vsync = vsyncTime;
    g_last_delta = deltaTime;
    g_vsync_calls++;
    if (g_vsync_calls == 1 || g_vsync_calls % 100 == 0) printf("GfxPluginCardboard: vsync %lld delta %lld (call %ld)\n", (long long) vsyncTime, (long long) deltaTime, g_vsync_calls);
    fflush(stdout);
}
