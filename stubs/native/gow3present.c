/*
 * gow3present.c - plain stand-in for the presentation library libgow3present.so,
 * which is an outside program that can't be had here.
 *
 * It implements the JNI methods of ro.cymerel.fexdroid.Gow3Present without any
 * drawing: nativeStart opens a FIFO at the given path and a reader thread counts
 * the frames the runtime presents there (one 8-byte little-endian sequence number
 * per frame); nativeFrames returns that count. The surface and fullscreen calls do
 * nothing, and Adreno Turbo always reports false (there is no KGSL device here).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libgow3present.so gow3present.c -lpthread
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define RECORD 8 /* bytes per presented frame */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* guards start/shutdown */
static pthread_t reader;
static int reader_running;
static int stop_reader;          /* atomic */
static long long frames;         /* atomic */
static int fifo_fd = -1;
static char fifo_path[4096];

static void *read_frames(void *unused) {
    char buf[4096];
    size_t partial = 0; /* bytes of an incomplete record carried over */
    (void)unused;
    while (!__atomic_load_n(&stop_reader, __ATOMIC_ACQUIRE)) {
        struct pollfd p = { .fd = fifo_fd, .events = POLLIN };
        if (poll(&p, 1, 100) <= 0) continue;
        for (;;) {
            ssize_t n = read(fifo_fd, buf, sizeof buf);
            if (n <= 0) break; /* EAGAIN: drained; EOF cannot happen with O_RDWR */
            partial += (size_t)n;
            __atomic_add_fetch(&frames, (long long)(partial / RECORD), __ATOMIC_RELAXED);
            partial %= RECORD;
        }
    }
    return NULL;
}

/* Caller holds lock. Safe when nothing is open. */
static void shutdown_locked(void) {
    if (reader_running) {
        __atomic_store_n(&stop_reader, 1, __ATOMIC_RELEASE);
        pthread_join(reader, NULL);
        reader_running = 0;
    }
    if (fifo_fd >= 0) {
        close(fifo_fd);
        fifo_fd = -1;
    }
    if (fifo_path[0]) {
        unlink(fifo_path);
        fifo_path[0] = '\0';
    }
}

JNIEXPORT jstring JNICALL
Java_ro_cymerel_fexdroid_Gow3Present_nativeStart(JNIEnv *env, jclass cls, jstring jpath) {
    char msg[4400];
    const char *path;
    int err;
    (void)cls;
    if (jpath == NULL) return (*env)->NewStringUTF(env, "present failed: no path");
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return NULL; /* OutOfMemoryError pending */

    pthread_mutex_lock(&lock);
    shutdown_locked();
    __atomic_store_n(&frames, 0, __ATOMIC_RELAXED);
    if (path[0] == '\0' || strlen(path) >= sizeof fifo_path) {
        snprintf(msg, sizeof msg, "present failed: bad path: %.256s", path);
        goto done;
    }
    remove(path); /* whatever is there; mkfifo reports it if it stays */
    if (mkfifo(path, 0600) != 0) {
        snprintf(msg, sizeof msg, "present failed: mkfifo %s: %s", path, strerror(errno));
        goto done;
    }
    strcpy(fifo_path, path);
    /* Read-write so the open never waits for a writer and reads never see EOF. */
    fifo_fd = open(path, O_RDWR | O_NONBLOCK | O_CLOEXEC);
    if (fifo_fd < 0) {
        snprintf(msg, sizeof msg, "present failed: open %s: %s", path, strerror(errno));
        shutdown_locked();
        goto done;
    }
    __atomic_store_n(&stop_reader, 0, __ATOMIC_RELEASE);
    err = pthread_create(&reader, NULL, read_frames, NULL);
    if (err != 0) {
        snprintf(msg, sizeof msg, "present failed: thread: %s", strerror(err));
        shutdown_locked();
        goto done;
    }
    reader_running = 1;
    strcpy(msg, "present running");
done:
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT void JNICALL
Java_ro_cymerel_fexdroid_Gow3Present_nativeSetSurface(JNIEnv *env, jclass cls, jobject s) {
    (void)env; (void)cls; (void)s;
}

JNIEXPORT void JNICALL
Java_ro_cymerel_fexdroid_Gow3Present_nativeSetFullscreen(JNIEnv *env, jclass cls, jboolean on) {
    (void)env; (void)cls; (void)on;
}

JNIEXPORT jboolean JNICALL
Java_ro_cymerel_fexdroid_Gow3Present_nativeSetAdrenoTurbo(JNIEnv *env, jclass cls, jboolean on) {
    (void)env; (void)cls; (void)on;
    return JNI_FALSE; /* no KGSL device here */
}

JNIEXPORT jlong JNICALL
Java_ro_cymerel_fexdroid_Gow3Present_nativeFrames(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return (jlong)__atomic_load_n(&frames, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL
Java_ro_cymerel_fexdroid_Gow3Present_nativeShutdown(JNIEnv *env, jclass cls) {
    (void)cls;
    pthread_mutex_lock(&lock);
    (void)env;
    shutdown_locked();
    pthread_mutex_unlock(&lock);
}
