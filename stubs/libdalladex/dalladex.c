/*
 * Stand-in for libdalladex, the native video engine behind com.bravatro.DallaDexExe. The engine
 * itself is not rebuilt: apply() writes the bytes of each clip's input file to the target path in
 * clip order (the photos are the 640x480 JPEGs that ConvertService renders), moving current() and
 * progress() at a fixed pace so that progress and cancel can be seen; cancel() makes a running or
 * later apply() stop and return non-zero. getpic() writes the first JPEG image found in a file to
 * the given path. Built with gcc during the build and found through java.library.path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STEPS 10            /* progress steps per clip */
#define STEP_NANOS 80000000 /* 80 ms a step */

struct engine {
    jweak owner;
    volatile int current;
    volatile int progress;
    volatile int cancelled;
    struct engine *next;
};

static struct engine *engines;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct engine *find(JNIEnv *env, jobject self)
{
    struct engine *e;
    pthread_mutex_lock(&lock);
    for (e = engines; e != NULL; e = e->next) {
        if ((*env)->IsSameObject(env, e->owner, self)) {
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return e;
}

JNIEXPORT void JNICALL Java_com_bravatro_DallaDexExe_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bravatro_DallaDexExe_context(JNIEnv *env, jobject self)
{
    struct engine *e = calloc(1, sizeof(struct engine));
    e->owner = (*env)->NewWeakGlobalRef(env, self);
    pthread_mutex_lock(&lock);
    e->next = engines;
    engines = e;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_bravatro_DallaDexExe_destroy(JNIEnv *env, jobject self)
{
    struct engine **p;
    pthread_mutex_lock(&lock);
    for (p = &engines; *p != NULL; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->owner, self)) {
            struct engine *e = *p;
            *p = e->next;
            (*env)->DeleteWeakGlobalRef(env, e->owner);
            free(e);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_bravatro_DallaDexExe_current(JNIEnv *env, jobject self)
{
    struct engine *e = find(env, self);
    return e == NULL ? 0 : e->current;
}

JNIEXPORT jint JNICALL Java_com_bravatro_DallaDexExe_progress(JNIEnv *env, jobject self)
{
    struct engine *e = find(env, self);
    return e == NULL ? 0 : e->progress;
}

JNIEXPORT void JNICALL Java_com_bravatro_DallaDexExe_cancel(JNIEnv *env, jobject self)
{
    struct engine *e = find(env, self);
    if (e != NULL) {
        e->cancelled = 1;
    }
}

static void log_ints(JNIEnv *env, FILE *log, const char *name, jintArray a)
{
    jsize i, n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    jint *v = n > 0 ? (*env)->GetIntArrayElements(env, a, NULL) : NULL;
    fprintf(log, "%s=", name);
    for (i = 0; i < n; i++) {
        fprintf(log, i == 0 ? "%d" : ",%d", (int) v[i]);
    }
    fputc('\n', log);
    if (v != NULL) {
        (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
    }
}

static void log_string(JNIEnv *env, FILE *log, jstring s)
{
    const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    fputs(c == NULL ? "" : c, log);
    if (c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void log_strings(JNIEnv *env, FILE *log, const char *name, jobjectArray a)
{
    jsize i, n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    fprintf(log, "%s=", name);
    for (i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        if (i > 0) {
            fputc(',', log);
        }
        log_string(env, log, s);
        (*env)->DeleteLocalRef(env, s);
    }
    fputc('\n', log);
}

static int copy_step(FILE *in, FILE *out, long bytes)
{
    char buf[8192];
    while (bytes > 0) {
        size_t n = fread(buf, 1, bytes < (long) sizeof(buf) ? (size_t) bytes : sizeof(buf), in);
        if (n == 0) {
            return ferror(in) ? -1 : 0;
        }
        if (fwrite(buf, 1, n, out) != n) {
            return -1;
        }
        bytes -= (long) n;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bravatro_DallaDexExe_apply(JNIEnv *env, jobject self,
        jstring root, jint flags, jobjectArray videos, jintArray starts, jintArray ends,
        jintArray folders, jintArray duration, jintArray speeds, jintArray volumes,
        jintArray audio_fadein, jintArray audio_fadeout, jintArray tracks, jintArray trim,
        jboolean keep_sound, jobjectArray images, jintArray image_duration, jintArray image_pan,
        jstring target, jint quality, jboolean always)
{
    struct engine *e = find(env, self);
    const char *path;
    FILE *out;
    jsize i, count;
    int result = 0;
    struct timespec pace = { 0, STEP_NANOS };

    if (e == NULL || root == NULL || videos == NULL) {
        return -1;
    }
    path = (*env)->GetStringUTFChars(env, root, NULL);
    out = fopen(path, "wb");
    {
        char log_path[4096];
        FILE *log;
        snprintf(log_path, sizeof(log_path), "%s.log", path);
        log = fopen(log_path, "w");
        if (log != NULL) {
            fprintf(log, "flags=%d\n", (int) flags);
            log_strings(env, log, "videos", videos);
            log_ints(env, log, "starts", starts);
            log_ints(env, log, "ends", ends);
            log_ints(env, log, "folders", folders);
            log_ints(env, log, "duration", duration);
            log_ints(env, log, "speeds", speeds);
            log_ints(env, log, "volumes", volumes);
            log_ints(env, log, "audio_fadein", audio_fadein);
            log_ints(env, log, "audio_fadeout", audio_fadeout);
            log_ints(env, log, "tracks", tracks);
            log_ints(env, log, "trim", trim);
            fprintf(log, "keep_sound=%d\n", keep_sound ? 1 : 0);
            log_strings(env, log, "images", images);
            log_ints(env, log, "image_duration", image_duration);
            log_ints(env, log, "image_pan", image_pan);
            fputs("target=", log);
            log_string(env, log, target);
            fprintf(log, "\nquality=%d\nalways=%d\n", (int) quality, always ? 1 : 0);
            fclose(log);
        }
    }
    (*env)->ReleaseStringUTFChars(env, root, path);
    if (out == NULL) {
        return -1;
    }
    count = (*env)->GetArrayLength(env, videos);
    for (i = 0; i < count && result == 0; i++) {
        jstring video = (jstring) (*env)->GetObjectArrayElement(env, videos, i);
        const char *name = (*env)->GetStringUTFChars(env, video, NULL);
        FILE *in = fopen(name, "rb");
        long size = 0;
        int step;
        (*env)->ReleaseStringUTFChars(env, video, name);
        (*env)->DeleteLocalRef(env, video);
        e->current = i;
        e->progress = 0;
        if (in == NULL) {
            result = -1;
            break;
        }
        fseek(in, 0, SEEK_END);
        size = ftell(in);
        fseek(in, 0, SEEK_SET);
        for (step = 1; step <= STEPS; step++) {
            long part = size * step / STEPS - size * (step - 1) / STEPS;
            if (e->cancelled) {
                result = 1;
                break;
            }
            if (copy_step(in, out, part) != 0) {
                result = -1;
                break;
            }
            nanosleep(&pace, NULL);
            e->progress = step * 100 / STEPS;
        }
        fclose(in);
    }
    if (fclose(out) != 0 && result == 0) {
        result = -1;
    }
    return e->cancelled ? 1 : result;
}

/* Length of the JPEG image that starts at p (SOI included), or 0 when it does not end in n. */
static long jpeg_length(const unsigned char *p, long n)
{
    long i = 2;
    while (i + 2 <= n) {
        unsigned char marker;
        if (p[i] != 0xFF) {
            return 0;
        }
        marker = p[i + 1];
        if (marker == 0xD9) {
            return i + 2;
        }
        if (marker == 0xFF) {
            i++;
            continue;
        }
        if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
            i += 2;
            continue;
        }
        if (i + 4 > n) {
            return 0;
        }
        i += 2 + ((p[i + 2] << 8) | p[i + 3]);
        if (marker == 0xDA) {
            /* entropy-coded data: runs until a marker that is not a stuffed byte or a restart */
            while (i + 1 < n && !(p[i] == 0xFF && p[i + 1] != 0x00
                    && !(p[i + 1] >= 0xD0 && p[i + 1] <= 0xD7))) {
                i++;
            }
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bravatro_DallaDexExe_getpic(JNIEnv *env, jobject self,
        jstring video, jstring pic, jint width, jint height, jint time, jint truncate, jint fast)
{
    const char *name;
    FILE *f;
    unsigned char *data;
    long size, i;
    int result = -1;

    if (video == NULL || pic == NULL) {
        return -1;
    }
    name = (*env)->GetStringUTFChars(env, video, NULL);
    f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, video, name);
    if (f == NULL) {
        return -1;
    }
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = malloc(size > 0 ? size : 1);
    if (fread(data, 1, size, f) != (size_t) size) {
        size = 0;
    }
    fclose(f);
    for (i = 0; i + 3 <= size; i++) {
        if (data[i] == 0xFF && data[i + 1] == 0xD8 && data[i + 2] == 0xFF) {
            long len = jpeg_length(data + i, size - i);
            if (len > 0) {
                const char *out_name = (*env)->GetStringUTFChars(env, pic, NULL);
                FILE *out = fopen(out_name, "wb");
                (*env)->ReleaseStringUTFChars(env, pic, out_name);
                if (out != NULL) {
                    result = fwrite(data + i, 1, len, out) == (size_t) len ? 0 : -1;
                    fclose(out);
                }
                break;
            }
        }
    }
    free(data);
    return result;
}
