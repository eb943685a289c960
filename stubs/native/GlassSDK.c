/*
 * Stand-in for the glasses and their native library libGlassSDK (it is not the maker's library).
 * One simulated pair of glasses answers the native methods of com.qualerix.glasssdk2.GlassSDK:
 * it keeps the device's state (display mode and vsync, brightness per index, info strings, IMU
 * mode, files), streams sensor events computed from time at the IMU rate, and sends a status report
 * (report 0x02) whenever its keys, touch pad, light or proximity change. The natives of
 * com.qualerix.glasssdk2.standin.GlassesStandIn press its keys, touch its pad, put it on or off the
 * head and read the last input report the phone sent to it.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_FILES 16
#define MAX_QUEUE 64
#define STATUS_LEN 60 /* 8 byte header + report 0x02 of 52 bytes */
#define IMU_LEN 64    /* 8 byte header + report 0x11 of 56 bytes */
#define CALIB_NAME "device_AndroidGlass_calib.json"
#define CALIB_JSON "{\"version\":1,\"left\":{\"fx\":1250.0,\"fy\":1250.0,\"cx\":960.0,\"cy\":540.0}," \
                   "\"right\":{\"fx\":1250.0,\"fy\":1250.0,\"cx\":960.0,\"cy\":540.0},\"ipd\":0.064}"

typedef struct {
    char name[128];
    unsigned char *data;
    long size;
} glass_file;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int event_open, control_open;
static int display_mode;                /* 0 2D, 1 3D */
static int vsync_locked;                /* the signal locks once a display mode is set */
static int brightness[3] = {3, 3, 3};   /* 0 both eyes, 1 left, 2 right */
static int display_timeout = 60;
static int imu_mode = -1;               /* -1 none chosen: all outputs; 0 rotation, 1 game rotation, 2 raw; per connection */
static int imu_hz = 100;
static int keys;                        /* held key bits */
static int touch_status, touch_pos;     /* finger on the pad, and its place along the pad 0..255 */
static int on_head;
static int lux = 300;
static glass_file files[MAX_FILES];
static int file_count;
static unsigned char queue[MAX_QUEUE][STATUS_LEN];
static int queue_head, queue_count;
static unsigned char last_report[64];
static int last_report_len;
static int64_t start_ns, next_tick_ns;
static int tick_due;                    /* buffers still due this tick: 1 rotation, 2 game rotation, 4 raw */
static jlong next_event_handle = 1;

static int64_t clock_ns(clockid_t id) {
    struct timespec ts;
    clock_gettime(id, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* nanoseconds since the glasses started */
static int64_t glass_ns(void) {
    return clock_ns(CLOCK_MONOTONIC) - start_ns;
}

static void put_i32(unsigned char *b, int off, uint32_t v) {
    for (int i = 0; i < 4; i++) b[off + i] = (unsigned char) (v >> (8 * i));
}

static void put_i64(unsigned char *b, int off, int64_t v) {
    for (int i = 0; i < 8; i++) b[off + i] = (unsigned char) ((uint64_t) v >> (8 * i));
}

static void put_f32s(unsigned char *b, int off, const float *v, int n) {
    for (int i = 0; i < n; i++) {
        uint32_t u;
        memcpy(&u, &v[i], 4);
        put_i32(b, off + 4 * i, u);
    }
}

static void add_file(const char *name, const unsigned char *data, long size) {
    glass_file *f = NULL;
    for (int i = 0; i < file_count; i++)
        if (strcmp(files[i].name, name) == 0) f = &files[i];
    if (f == NULL) {
        if (file_count == MAX_FILES) return;
        f = &files[file_count++];
        snprintf(f->name, sizeof f->name, "%s", name);
    } else {
        free(f->data);
    }
    f->data = malloc(size > 0 ? size : 1);
    memcpy(f->data, data, size);
    f->size = size;
}

/* the device powers up once per process, holding its calibration file */
static void power_up(void) {
    if (start_ns != 0) return;
    start_ns = clock_ns(CLOCK_MONOTONIC);
    add_file(CALIB_NAME, (const unsigned char *) CALIB_JSON, strlen(CALIB_JSON));
}

/* queues report 0x02 with the current keys, touch, light and proximity; caller holds lock */
static void queue_status(void) {
    if (!event_open) return;
    if (queue_count == MAX_QUEUE) {
        queue_head = (queue_head + 1) % MAX_QUEUE;
        queue_count--;
    }
    unsigned char *b = queue[(queue_head + queue_count++) % MAX_QUEUE];
    memset(b, 0, STATUS_LEN);
    put_i32(b, 0, 0x80000000u);
    b[8] = 0x02;
    put_i64(b, 9, glass_ns() / 1000000);
    b[8 + 9] = (unsigned char) touch_status;
    b[8 + 10] = (unsigned char) touch_pos;
    b[8 + 47] = (unsigned char) keys;
    b[8 + 49] = (unsigned char) (lux & 0xff);
    b[8 + 50] = (unsigned char) ((lux >> 8) & 0xff);
    b[8 + 51] = on_head ? 0 : 1;
    pthread_cond_broadcast(&wake);
}

/* one IMU buffer of the given kind, computed from the time: a slow turn about the vertical axis */
static int imu_buffer(int kind, unsigned char *b) {
    int64_t t = glass_ns();
    double s = t / 1e9, half = 0.25 * s;
    float q[5] = {0.0f, 0.0f, (float) sin(half), (float) cos(half), 0.05f};
    memset(b, 0, IMU_LEN);
    if (kind == 1 || kind == 2) {
        put_i32(b, 0, kind == 1 ? 0x40 : 0x80);
        put_i64(b, 16, t);
        put_f32s(b, 28, q, kind == 1 ? 5 : 4);
        return kind == 1 ? 48 : 44;
    }
    float acc[3] = {(float) (0.2 * sin(2 * s)), 9.81f, (float) (0.2 * cos(2 * s))};
    float gyro[3] = {0.0f, 0.5f, 0.0f};
    float mag[3] = {(float) (30 * cos(2 * half)), -40.0f, (float) (-30 * sin(2 * half))};
    put_i32(b, 0, 0x80000000u);
    b[8] = 0x11;
    put_i64(b, 9, t);
    put_f32s(b, 8 + 9, acc, 3);
    put_f32s(b, 8 + 21, gyro, 3);
    put_f32s(b, 8 + 33, mag, 3);
    b[8 + 45] = (unsigned char) keys;
    b[8 + 46] = on_head ? 0 : 1;
    /* the start of the last 60 Hz frame, once the display signal is locked */
    put_i64(b, 8 + 48, vsync_locked ? t / 16666667 * 16666667 : 0);
    return IMU_LEN;
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *b, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    return a;
}

static const char *base_name(const char *path) {
    const char *slash = strrchr(path, '/');
    return slash ? slash + 1 : path;
}

static int find_file(const char *name) {
    for (int i = 0; i < file_count; i++)
        if (strcmp(files[i].name, base_name(name)) == 0) return i;
    return -1;
}

static jstring info(JNIEnv *env, const char *value) {
    return (*env)->NewStringUTF(env, control_open ? value : "");
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_qualerix_glasssdk2_GlassSDK_##name
#define LOCKED(expr) do { pthread_mutex_lock(&lock); expr; pthread_mutex_unlock(&lock); } while (0)

FN(jlong, GlassEventNativeInit)(JNIEnv *env, jobject thiz) { LOCKED(power_up()); return 1; }
FN(jlong, GlassControlNativeInit)(JNIEnv *env, jobject thiz) { LOCKED(power_up()); return 2; }

FN(void, GlassEventNativeOpen)(JNIEnv *env, jobject thiz, jlong h, jint fd) {
    pthread_mutex_lock(&lock);
    event_open = 1;
    imu_mode = -1;
    imu_hz = 100;
    queue_head = queue_count = 0;
    tick_due = 0;
    next_tick_ns = clock_ns(CLOCK_MONOTONIC);
    queue_status(); /* the glasses tell their state on connection */
    pthread_mutex_unlock(&lock);
}

FN(void, GlassEventNativeClose)(JNIEnv *env, jobject thiz, jlong h) { LOCKED(event_open = 0; pthread_cond_broadcast(&wake)); }
FN(void, GlassEventNativeRelease)(JNIEnv *env, jobject thiz, jlong h) {}
FN(jboolean, GlassControlNativeOpen)(JNIEnv *env, jobject thiz, jlong h, jint fd) { LOCKED(control_open = 1); return JNI_TRUE; }
FN(jboolean, GlassControlNativeClose)(JNIEnv *env, jobject thiz, jlong h) { LOCKED(control_open = 0); return JNI_TRUE; }
FN(jboolean, GlassControlNativeRelease)(JNIEnv *env, jobject thiz, jlong h) { return JNI_TRUE; }

FN(jstring, GetFirmwareVersion)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "1.4.2"); }
FN(jstring, GetHardwareVersion)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "A2.1"); }
FN(jstring, GetSerialNumber)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "QX2026A00017"); }
FN(jstring, GetPCBA)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "PCBA-QX-0417"); }
FN(jstring, GetTypeID)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "QXAIR01"); }
FN(jstring, GetSeed)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "9f3c2a71"); }
FN(jstring, GetOpticalID)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "A1"); }
FN(jstring, GetProductName)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "Qualerix Air"); }
FN(jstring, GetDpVersion)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "1.0.3"); }
FN(jstring, GetDpStatus)(JNIEnv *env, jobject thiz, jlong h) { return info(env, "locked"); }
FN(jint, GetVendorId)(JNIEnv *env, jobject thiz, jlong h) { return control_open ? 0x04D2 : -1; }
FN(jint, GetProductId)(JNIEnv *env, jobject thiz, jlong h) { return control_open ? 0x162E : -1; }
FN(jint, GetPermission)(JNIEnv *env, jobject thiz, jlong h) { return control_open; }

FN(jint, GetDisplayMode)(JNIEnv *env, jobject thiz, jlong h) { return control_open ? display_mode : -1; }
FN(jboolean, GetVsyncStatus)(JNIEnv *env, jobject thiz, jlong h) { return control_open && vsync_locked; }

FN(jboolean, GlassSetDisplayMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) {
    if (!control_open || mode < 0 || mode > 1) return JNI_FALSE;
    LOCKED(display_mode = mode; vsync_locked = 1);
    return JNI_TRUE;
}

FN(jint, GetBrightness)(JNIEnv *env, jobject thiz, jlong h, jint index) {
    if (!control_open || index < 0 || index > 2) return -1;
    return brightness[index];
}

FN(jboolean, SetBrightness)(JNIEnv *env, jobject thiz, jlong h, jint index, jint value) {
    if (!control_open || index < 0 || index > 2 || value < 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (index == 0) brightness[1] = brightness[2] = value;
    brightness[index] = value;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

FN(jboolean, SetDisplayTimeout)(JNIEnv *env, jobject thiz, jlong h, jint seconds) {
    if (!control_open || seconds < 0) return JNI_FALSE;
    display_timeout = seconds;
    return JNI_TRUE;
}

FN(jboolean, SwitchIMUMode)(JNIEnv *env, jobject thiz, jlong h, jint mode, jint hz) {
    if (!control_open || mode < 0 || mode > 2 || hz <= 0 || hz > 1000) return JNI_FALSE;
    LOCKED(imu_mode = mode; imu_hz = hz);
    return JNI_TRUE;
}

FN(jboolean, SyncTimeStamp)(JNIEnv *env, jobject thiz, jlong h) { return (jboolean) control_open; }
FN(jboolean, GlassReboot)(JNIEnv *env, jobject thiz, jlong h, jint mode) { return (jboolean) control_open; }

/* the glasses accept no unlock key */
FN(jboolean, Unlock)(JNIEnv *env, jobject thiz, jlong h, jstring key) { return JNI_FALSE; }

/* [0] the glasses' clock, [1] the phone's, both in nanoseconds */
FN(jlongArray, GlassGetTimeNano)(JNIEnv *env, jobject thiz, jlong h) {
    if (!control_open) return NULL;
    jlong t[2] = {glass_ns(), clock_ns(CLOCK_BOOTTIME)};
    jlongArray a = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, a, 0, 2, t);
    return a;
}

FN(jboolean, SetTouchReport)(JNIEnv *env, jobject thiz, jlong h, jbyteArray report) {
    if (!control_open || report == NULL) return JNI_FALSE;
    int len = (*env)->GetArrayLength(env, report);
    if (len <= 0) return JNI_FALSE;
    if (len > (int) sizeof last_report) len = sizeof last_report;
    pthread_mutex_lock(&lock);
    (*env)->GetByteArrayRegion(env, report, 0, len, (jbyte *) last_report);
    last_report_len = len;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* files on the glasses are kept by name; a path's folder is the phone's side */
FN(jboolean, GlassSearchFile)(JNIEnv *env, jobject thiz, jlong h, jstring name) {
    if (!control_open || name == NULL) return JNI_FALSE;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    int found = find_file(n) >= 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return (jboolean) found;
}

/* copies the glasses' file of the path's name to that local path */
FN(jboolean, GlassReadFile)(JNIEnv *env, jobject thiz, jlong h, jstring path) {
    if (!control_open || path == NULL) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = 0;
    pthread_mutex_lock(&lock);
    int i = find_file(p);
    FILE *out = i >= 0 ? fopen(p, "wb") : NULL;
    if (out != NULL) {
        ok = fwrite(files[i].data, 1, files[i].size, out) == (size_t) files[i].size;
        ok = fclose(out) == 0 && ok;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jboolean) ok;
}

/* stores the local file at the path on the glasses, under its name */
FN(jboolean, GlassWriteFile)(JNIEnv *env, jobject thiz, jlong h, jstring path) {
    if (!control_open || path == NULL) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = 0;
    FILE *in = fopen(p, "rb");
    if (in != NULL) {
        fseek(in, 0, SEEK_END);
        long size = ftell(in);
        fseek(in, 0, SEEK_SET);
        unsigned char *data = malloc(size > 0 ? size : 1);
        if (fread(data, 1, size, in) == (size_t) size) {
            pthread_mutex_lock(&lock);
            ok = file_count < MAX_FILES || find_file(p) >= 0;
            if (ok) add_file(base_name(p), data, size);
            pthread_mutex_unlock(&lock);
        }
        free(data);
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jboolean) ok;
}

FN(jboolean, GlassDelFile)(JNIEnv *env, jobject thiz, jlong h, jstring name) {
    if (!control_open || name == NULL) return JNI_FALSE;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    int i = find_file(n);
    if (i >= 0) {
        free(files[i].data);
        files[i] = files[--file_count];
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return (jboolean) (i >= 0);
}

FN(jint, GlassListFile)(JNIEnv *env, jobject thiz, jlong h) { return control_open ? file_count : 0; }

FN(jobjectArray, GlassListFileName)(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&lock);
    int n = control_open ? file_count : 0;
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, files[i].name));
    pthread_mutex_unlock(&lock);
    return a;
}

FN(jlong, GlassRegisterEvent)(JNIEnv *env, jobject thiz, jlong h, jint mask) { return next_event_handle++; }
FN(jlong, GlassRegisterEventWithSize)(JNIEnv *env, jobject thiz, jlong h, jint mask, jint size) { return next_event_handle++; }
FN(jboolean, GlassUnRegisterEvent)(JNIEnv *env, jobject thiz, jlong h, jlong ev) { return JNI_TRUE; }

/*
 * Waits up to timeoutMs for the next event: a queued status report first, else the IMU buffers due
 * at the IMU rate. One byte means none came.
 */
FN(jbyteArray, GlassWaitEvent)(JNIEnv *env, jobject thiz, jlong h, jlong ev, jint timeoutMs) {
    unsigned char b[IMU_LEN];
    int len = 0;
    pthread_mutex_lock(&lock);
    int64_t deadline = clock_ns(CLOCK_MONOTONIC) + (int64_t) timeoutMs * 1000000;
    for (;;) {
        int64_t now = clock_ns(CLOCK_MONOTONIC);
        if (event_open && queue_count > 0) {
            memcpy(b, queue[queue_head], STATUS_LEN);
            queue_head = (queue_head + 1) % MAX_QUEUE;
            queue_count--;
            len = STATUS_LEN;
            break;
        }
        if (event_open && tick_due == 0 && now >= next_tick_ns) {
            tick_due = imu_mode < 0 ? 7 : imu_mode == 0 ? 5 : imu_mode == 1 ? 6 : 4;
            int64_t period = 1000000000LL / imu_hz;
            next_tick_ns += period;
            if (next_tick_ns < now) next_tick_ns = now + period;
        }
        if (event_open && tick_due != 0) {
            int kind = tick_due & -tick_due;
            tick_due &= ~kind;
            len = imu_buffer(kind == 4 ? 3 : kind, b);
            break;
        }
        if (now >= deadline) break;
        int64_t until = event_open && next_tick_ns < deadline ? next_tick_ns : deadline;
        int64_t real = clock_ns(CLOCK_REALTIME) + (until - now);
        struct timespec ts = {real / 1000000000LL, real % 1000000000LL};
        pthread_cond_timedwait(&wake, &lock, &ts);
    }
    pthread_mutex_unlock(&lock);
    if (len == 0) {
        b[0] = 0;
        len = 1;
    }
    return to_array(env, b, len);
}

/* controls of the stand-in, for the runner and the tests */
#define CONTROL(ret, name) JNIEXPORT ret JNICALL Java_com_qualerix_glasssdk2_standin_GlassesStandIn_##name

CONTROL(void, pressKey)(JNIEnv *env, jclass cls, jint bits) { LOCKED(keys |= bits; queue_status()); }
CONTROL(void, releaseKey)(JNIEnv *env, jclass cls, jint bits) { LOCKED(keys &= ~bits; queue_status()); }
CONTROL(void, touch)(JNIEnv *env, jclass cls, jint position) { LOCKED(touch_status = 1; touch_pos = position & 0xff; queue_status()); }
CONTROL(void, releaseTouch)(JNIEnv *env, jclass cls) { LOCKED(touch_status = 0; queue_status()); }
CONTROL(void, putOnHead)(JNIEnv *env, jclass cls, jboolean on) { LOCKED(on_head = on; queue_status()); }

CONTROL(jbyteArray, lastReport)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jbyteArray a = to_array(env, last_report, last_report_len);
    pthread_mutex_unlock(&lock);
    return a;
}
