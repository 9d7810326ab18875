/*
 * gow3-probe.c - plain stand-in for the x86-64 game runtime, which is an outside
 * program that can't be had here.
 *
 * It runs nothing. It checks that boot-linked.bin (argv[1]) is there and not
 * empty, prints its settings, presents frames on GOW3_PRESENT_SOCKET (one 8-byte
 * little-endian sequence number per frame, at GOW3_FPS_LIMIT per second), writes
 * a quiet 440 Hz tone to GOW3_AUDIO_FIFO (48 kHz s16le stereo) unless GOW3_AUDIO
 * is "none", asks once which save to load through
 * $GOW3_GPU_USER_DIR/choice.request / choice.reply (the GameChoiceProtocol
 * format), and then runs until SIGTERM, on which it exits 0.
 *
 * Build: gcc -O2 -o gow3-probe gow3-probe.c -lm
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <math.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define RATE 48000
#define MAX_SAVES 255

static volatile sig_atomic_t stop_signal;
static void on_signal(int sig) { stop_signal = sig; }

static double now_s(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* ---- FIFO output: non-blocking, reopened about once a second ---- */

struct out { const char *name, *path; int fd; double retry; };

static int out_ready(struct out *o) {
    struct stat st;
    if (o->fd >= 0 || o->path == NULL || now_s() < o->retry) return o->fd >= 0;
    o->retry = now_s() + 1.0;
    o->fd = open(o->path, O_WRONLY | O_NONBLOCK | O_CLOEXEC);
    if (o->fd < 0) return 0; /* ENXIO (no reader) or ENOENT: try again later */
    if (fstat(o->fd, &st) != 0 || !S_ISFIFO(st.st_mode)) { close(o->fd); o->fd = -1; return 0; }
    printf("gow3-probe: %s open: %s\n", o->name, o->path);
    return 1;
}

/* Writes whole chunks of at most PIPE_BUF bytes (atomic on a pipe); drops the rest on EAGAIN. */
static void out_write(struct out *o, const unsigned char *data, size_t size, size_t chunk) {
    while (size > 0 && out_ready(o)) {
        size_t n = size < chunk ? size : chunk;
        ssize_t w = write(o->fd, data, n);
        if (w < 0) {
            if (errno == EPIPE || errno == EBADF) {
                printf("gow3-probe: %s closed by reader, reopening\n", o->name);
                close(o->fd);
                o->fd = -1;
                o->retry = 0;
            }
            return; /* EAGAIN: reader is behind, drop */
        }
        data += w;
        size -= (size_t)w;
    }
}

/* ---- choice request (GameChoiceProtocol, little-endian) ---- */

struct buf { unsigned char *p; size_t len, cap; };

static void put(struct buf *b, const void *data, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 256;
        b->p = realloc(b->p, b->cap);
        if (b->p == NULL) { perror("gow3-probe: realloc"); exit(1); }
    }
    memcpy(b->p + b->len, data, n);
    b->len += n;
}
static void put_u32(struct buf *b, uint32_t v) {
    unsigned char x[4];
    for (int i = 0; i < 4; i++) x[i] = (unsigned char)(v >> (8 * i));
    put(b, x, 4);
}
static void put_u64(struct buf *b, uint64_t v) {
    put_u32(b, (uint32_t)v);
    put_u32(b, (uint32_t)(v >> 32));
}
static void put_str(struct buf *b, const char *s) {
    put_u32(b, (uint32_t)strlen(s));
    put(b, s, strlen(s));
}
static void put_entry(struct buf *b, const char *label, const char *dir, const char *title,
                      const char *icon, int64_t timestamp, int is_new) {
    put_str(b, label);
    put_str(b, dir);
    put_str(b, title);
    put_str(b, "");   /* subtitle */
    put_str(b, "");   /* detail */
    put_str(b, icon);
    put_u64(b, (uint64_t)timestamp);
    put_u32(b, 0);    /* userParam */
    put_u32(b, (uint32_t)is_new);
}

static int save_dir_filter(const struct dirent *e) { return e->d_name[0] != '.'; }

/* Fills names[] with the save folders (sorted, at most MAX_SAVES) and writes the request. */
static int write_request(const char *dir, const char *user, uint64_t id,
                         char names[][33], int *count) {
    char savedata[PATH_MAX] = "", path[PATH_MAX + 300], tmp[PATH_MAX + 32];
    struct dirent **list = NULL;
    struct buf b = { 0 };
    struct stat st;
    int n = -1;
    unsigned char *count_at;

    *count = 0;
    snprintf(path, sizeof path, "%s/savedata", user ? user : "");
    if (user != NULL && realpath(path, savedata) != NULL)
        n = scandir(savedata, &list, save_dir_filter, alphasort);
    put(&b, "TLCHOIC2", 8);
    put_u64(&b, id);
    put_u32(&b, 0);   /* count, filled in below */
    put_u32(&b, 0);   /* focus */
    put_str(&b, "Load game");
    put_entry(&b, "New save", "", "", "", 0, 1);
    for (int i = 0; i < n; i++) {
        const char *name = list[i]->d_name;
        snprintf(path, sizeof path, "%s/%s", savedata, name);
        if (*count < MAX_SAVES && strlen(name) <= 32 && stat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
            struct stat icon_st;
            char icon[PATH_MAX + 320];
            int64_t mtime = st.st_mtime;
            snprintf(icon, sizeof icon, "%s/sce_sys/icon0.png", path);
            if (strlen(icon) > 1024 || stat(icon, &icon_st) != 0 || !S_ISREG(icon_st.st_mode))
                icon[0] = '\0';
            put_entry(&b, name, name, name, icon, mtime, 0);
            strcpy(names[(*count)++], name);
        } else if (strlen(name) > 32) {
            printf("gow3-probe: save folder skipped (name over 32 bytes): %s\n", name);
        }
        free(list[i]);
    }
    free(list);
    count_at = b.p + 16;
    for (int i = 0; i < 4; i++) count_at[i] = (unsigned char)((*count + 1) >> (8 * i));

    snprintf(tmp, sizeof tmp, "%s/choice.request.tmp", dir);
    snprintf(path, sizeof path, "%s/choice.request", dir);
    FILE *f = fopen(tmp, "wb");
    int ok = f != NULL && fwrite(b.p, 1, b.len, f) == b.len;
    if (f != NULL && fclose(f) != 0) ok = 0;
    if (ok && rename(tmp, path) != 0) ok = 0;
    if (!ok) {
        printf("gow3-probe: choice request failed: %s: %s\n", path, strerror(errno));
        unlink(tmp);
    }
    free(b.p);
    return ok;
}

/* Returns 1 and sets *selection when choice.reply carries our id. */
static int read_reply(const char *dir, uint64_t id, int32_t *selection) {
    char path[PATH_MAX + 32];
    unsigned char r[21];
    uint64_t got = 0;
    uint32_t sel = 0;
    snprintf(path, sizeof path, "%s/choice.reply", dir);
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return 0;
    ssize_t n = read(fd, r, sizeof r);
    close(fd);
    if (n != 20 || memcmp(r, "TLCHRPL1", 8) != 0) return 0;
    for (int i = 0; i < 8; i++) got |= (uint64_t)r[8 + i] << (8 * i);
    for (int i = 0; i < 4; i++) sel |= (uint32_t)r[16 + i] << (8 * i);
    if (got != id) return 0; /* someone else's reply: ignore */
    *selection = (int32_t)sel;
    return 1;
}

static void remove_choice_files(const char *dir) {
    char path[PATH_MAX + 32];
    snprintf(path, sizeof path, "%s/choice.request", dir);
    unlink(path);
    snprintf(path, sizeof path, "%s/choice.reply", dir);
    unlink(path);
}

int main(int argc, char **argv) {
    static char names[MAX_SAVES][33];
    const char *user = NULL, *patches = NULL, *env;
    struct stat st;
    struct sigaction sa;
    int fps = 60, waiting = 0, saves = 0;
    uint64_t id = 0, seq = 0;
    double phase = 0;

    setvbuf(stdout, NULL, _IOLBF, 0);
    if (argc < 2 || stat(argv[1], &st) != 0 || !S_ISREG(st.st_mode) || st.st_size == 0) {
        fprintf(stderr, "gow3-probe: boot-linked.bin missing or empty: %s\n",
                argc < 2 ? "(no path given)" : argv[1]);
        return 1;
    }
    for (int i = 2; i + 1 < argc; i++) {
        if (strcmp(argv[i], "--user") == 0) user = argv[++i];
        else if (strcmp(argv[i], "--patches") == 0) patches = argv[++i];
    }
    if ((env = getenv("GOW3_FPS_LIMIT")) != NULL && atoi(env) >= 1 && atoi(env) <= 1000)
        fps = atoi(env);
    env = getenv("TLOU_EXPECT_SCENE_SIZE");
    /* The boot image's path is named only in its own failure above, which the app reads as missing files. */
    printf("gow3-probe: settings fps_limit=%d scene=%s driver=%s patches=%s args=",
           fps, env ? env : "unset",
           getenv("GOW3_VULKAN_DRIVER") ? getenv("GOW3_VULKAN_DRIVER") : "system",
           patches ? patches : "none");
    for (int i = 2; i < argc; i++) printf(i > 2 ? " %s" : "%s", argv[i]);
    printf("\n");

    signal(SIGPIPE, SIG_IGN);
    memset(&sa, 0, sizeof sa);
    sa.sa_handler = on_signal; /* no SA_RESTART: sleeps end early */
    sigaction(SIGTERM, &sa, NULL);

    struct out present = { "present channel", getenv("GOW3_PRESENT_SOCKET"), -1, 0 };
    struct out audio = { "audio channel", getenv("GOW3_AUDIO_FIFO"), -1, 0 };
    env = getenv("GOW3_AUDIO");
    if (env != NULL && strcmp(env, "none") == 0) audio.path = NULL;
    if (present.path == NULL) printf("gow3-probe: GOW3_PRESENT_SOCKET unset, not presenting\n");
    printf("gow3-probe: audio %s\n", audio.path ? audio.path : "off");

    const char *choice_dir = getenv("GOW3_GPU_USER_DIR");
    if (choice_dir == NULL) {
        printf("gow3-probe: GOW3_GPU_USER_DIR unset, no save choice\n");
    } else {
        id = ((uint64_t)time(NULL) << 22) ^ ((uint64_t)getpid() << 1) ^ (uint64_t)(now_s() * 1e6);
        if (id == 0) id = 1;
        waiting = write_request(choice_dir, user, id, names, &saves);
        if (waiting) printf("gow3-probe: choice request %llu with %d saves\n",
                            (unsigned long long)id, saves);
    }

    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (!stop_signal) {
        /* one frame */
        unsigned char rec[8];
        for (int i = 0; i < 8; i++) rec[i] = (unsigned char)(seq >> (8 * i));
        out_write(&present, rec, 8, 8);

        if (audio.path != NULL) {
            /* spread RATE sample frames over fps ticks exactly */
            int frames = (int)(((seq % fps) + 1) * RATE / fps - (seq % fps) * RATE / fps);
            static unsigned char pcm[RATE * 4];
            for (int i = 0; i < frames; i++) {
                int16_t v = (int16_t)(1000.0 * sin(phase));
                phase += 2 * M_PI * 440.0 / RATE;
                if (phase > 2 * M_PI) phase -= 2 * M_PI;
                pcm[4 * i] = pcm[4 * i + 2] = (unsigned char)(v & 0xff);
                pcm[4 * i + 1] = pcm[4 * i + 3] = (unsigned char)((uint16_t)v >> 8);
            }
            out_write(&audio, pcm, (size_t)frames * 4, 4096);
        }

        int32_t selection;
        if (waiting && read_reply(choice_dir, id, &selection)) {
            if (selection == 0) printf("gow3-probe: choice 0 (new save)\n");
            else if (selection == -2) printf("gow3-probe: choice -2 (cancelled)\n");
            else if (selection >= 1 && selection <= saves)
                printf("gow3-probe: choice %d (%s)\n", selection, names[selection - 1]);
            else printf("gow3-probe: choice %d (out of range)\n", selection);
            remove_choice_files(choice_dir);
            waiting = 0;
        }

        seq++;
        next.tv_nsec += 1000000000L / fps;
        if (next.tv_nsec >= 1000000000L) { next.tv_sec++; next.tv_nsec -= 1000000000L; }
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (now.tv_sec > next.tv_sec + 1) next = now; /* fell far behind: don't burst */
        while (!stop_signal && clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL) == EINTR) {}
    }
    if (waiting) remove_choice_files(choice_dir);
    printf("gow3-probe: stopping on SIGTERM after %llu frames\n", (unsigned long long)seq);
    return 0;
}
