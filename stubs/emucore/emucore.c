/*
 * Stand-in for the emulator core (a native engine and renderer, not rebuilt here): the JNI library
 * "emucore" that xyz.calvevia.android.NativeLibrary loads. It holds only the natives the app declares and
 * does the plain work the app needs from each, from its input; it emulates nothing. Its VM thread only
 * counts frames. Everything the VM is told to do writes one line to stderr, and appends it to the file
 * that the environment variable EMUCORE_LOG names, when set (the tests' run sets it to target/emucore.log):
 *     emucore: <what> [<name>=<value> ...]
 * Settings are read from the app's default SharedPreferences (through the context given last to
 * initialize or runVMThread); files live in the data folder given to initialize.
 *
 * - Game list: files .iso .bin .chd .cso .gz (Disc), .elf (Executable), .m3u (Playlist) in the folders of
 *   GameList/Paths (that folder only) and GameList/RecursivePaths (with subfolders); plain paths and file://
 *   URIs. Title: the file name without its extension. CRC: CRC-32 of the file name followed by the first
 *   1 MiB of the file (1 if that gives 0). Serial: the title upper-cased with every other character than
 *   A-Z and 0-9 as '_'. Region: from a "(USA)", "(Japan)" or "(Europe)" tag in the title; else Other.
 *   Compatibility: always Unknown. A game is booted by its path or file:// URI.
 * - BIOS check: a file of at most 8 MiB holding a ROMDIR table (16-byte entries: name[10], u16, u32 size
 *   little-endian; the table starts with the entry named "RESET" at a 16-byte boundary in the first 64 KiB
 *   and ends at an entry whose name starts with 0). File data follows each other from offset 0 in table
 *   order, each size rounded up to 16. The "ROMVER" file's first 14 bytes must be "VVVVRTYYYYMMDD"
 *   (digits, region letter R, any letter T). R gives the description's first word: J Japan, A USA,
 *   E Europe, H Asia, C China, any other upper-case letter Other. Description: "USA v01.60 (2001-07-04)".
 *   Smallest passing image (128 bytes): at 0 entry "RESET" size 64, at 16 "ROMDIR" size 48, at 32
 *   "ROMVER" size 16, at 48 zeros, at 112 "0160AC20010704". The BIOS in use (isBIOSAvailable, booting the
 *   BIOS) is the image that Filenames/BIOS names in bios/; when that names no valid image, the first valid
 *   image in bios/ by file name.
 * - Pads: port n (1, 2) reads Pad<n>/Type ("DualShock2" on port 1, "None" on port 2 when unset) and the
 *   bindings Pad<n>/<bind> = "<descriptor>/Button<code>" or "<descriptor>/+Axis<n>" / "-Axis<n>", hotkeys
 *   Hotkeys/<name> (OpenPauseMenu, ToggleTurbo). The device argument of the controller events is the index into the array last given
 *   to setInputDevices. setPadValue(button, index, value): button is the index into getPadBindNames order,
 *   index the port counted from 0. The stand-in game rumbles while L2 (large motor) and R2 (small motor)
 *   are held, at their pressure times Pad<n>/LargeMotorScale / SmallMotorScale, on the vibrators that
 *   Pad<n>/LargeMotor / SmallMotor name ("<descriptor>/Vibrator<k>").
 * - Save states: sstates/<serial> (<CRC>).<slot>.p2s, a zip (stored entries) holding Screenshot.png (a
 *   160x120 picture of the stand-in's screen) and StateInfo.txt (serial, crc, path, frame); loading one
 *   restores the frame counter, and refuses a state of another game.
 */
#define _GNU_SOURCE
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* JNI fixes the parameters of every native; not all of them are used. */
#pragma GCC diagnostic ignored "-Wunused-parameter"

#define FN(name) Java_xyz_calvevia_android_NativeLibrary_##name
#define LIB "xyz/calvevia/android/NativeLibrary"
#define VERSION "0.1.0"
#define HEAD_BYTES (1024 * 1024)
#define NBINDS 25
#define BIND_L2 11
#define BIND_R2 13

static const char *const pad_binds[NBINDS] = {
    "Up", "Right", "Down", "Left", "Triangle", "Circle", "Cross", "Square", "Select", "Start",
    "L1", "L2", "R1", "R2", "L3", "R3", "Analog",
    "LUp", "LRight", "LDown", "LLeft", "RUp", "RRight", "RDown", "RLeft"};

enum { HK_PAUSE_MENU, HK_TURBO, NHOTKEYS };
static const char *const hotkeys[NHOTKEYS][3] = {
    {"System", "OpenPauseMenu", "Open Pause Menu"},
    {"System", "ToggleTurbo", "Toggle Turbo"}};

/* Emulator settings of the app's preference pages with a default: key, type (b, s, i, f), safe, unsafe. */
static const char *const presets[][4] = {
    {"EmuCore/EnableFastBoot", "b", "true", "true"},
    {"EmuCore/Speedhacks/EECycleRate", "s", "0", "0"},
    {"EmuCore/Speedhacks/EECycleSkip", "s", "0", "1"},
    {"EmuCore/Speedhacks/vuThread", "b", "false", "true"},
    {"EmuCore/Speedhacks/fastCDVD", "b", "false", "true"},
    {"EmuCore/GS/FrameLimitEnable", "b", "true", "true"},
    {"Framerate/NominalScalar", "f", "1.0", "1.0"},
    {"EmuCore/GS/Renderer", "s", "auto", "auto"},
    {"EmuCore/GS/upscale_multiplier", "i", "1", "1"},
    {"EmuCore/GS/AspectRatio", "s", "Auto 4:3/3:2", "Auto 4:3/3:2"},
    {"EmuCore/GS/FrameSkip", "f", "0.0", "0.0"},
    {"SPU2/Output/OutputVolume", "i", "100", "100"},
    {"SPU2/Output/SynchronizationMode", "s", "TimeStretch", "Async"},
    {"EmuCore/CPU/Recompiler/EnableEE", "b", "true", "true"},
    {"EmuCore/CPU/Recompiler/EnableVU0", "b", "true", "true"},
    {"EmuCore/CPU/Recompiler/EnableVU1", "b", "true", "true"},
    {"EmuCore/CPU/Recompiler/EnableFastmem", "b", "true", "true"},
    {"MemoryCards/Slot1_Enable", "b", "true", "true"},
    {"MemoryCards/Slot2_Enable", "b", "true", "true"},
    {"MemoryCards/Slot1_Filename", "s", "Mcd001.ps2", "Mcd001.ps2"},
    {"MemoryCards/Slot2_Filename", "s", "Mcd002.ps2", "Mcd002.ps2"}};
#define NPRESETS ((int)(sizeof presets / sizeof presets[0]))

typedef struct {
    char *path, *title, *serial, *mtime, *cover;
    long long size, mt;
    uint32_t crc; int region, type;
} game_t;

/* One lock for all state below; never held while Java code of the app runs. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_context;
static char g_data[PATH_MAX];
static game_t *g_games;
static int g_ngames;
static jobject *g_dev;
static int g_ndev;
static struct {
    int running, stop, paused, limiter, software;
    unsigned long frames;
    char renderer[32]; game_t game;
    float pad[2][NBINDS]; int motor[2][2];
} vm = {.renderer = "auto"};

#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* ---- small helpers ---- */

static FILE *g_log;

static void open_log(void) {
    const char *path = getenv("EMUCORE_LOG");
    g_log = path && *path ? fopen(path, "a") : NULL;
}

static void logv(const char *fmt, ...) {
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    char line[1024]; va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "emucore: %s\n", line);
    fflush(stderr);
    pthread_once(&once, open_log);
    if (g_log) {
        fprintf(g_log, "emucore: %s\n", line);
        fflush(g_log);
    }
}

static char *xprintf(const char *fmt, ...) {
    va_list ap; va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *s = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(s, n + 1, fmt, ap);
    va_end(ap);
    return s;
}

static const char *nz(const char *s) { return s ? s : ""; }

/* Path of a file under the data folder, e.g. data_file("memcards/%s", name). */
static char *data_file(const char *fmt, ...) {
    char rel[PATH_MAX]; va_list ap;
    va_start(ap, fmt);
    vsnprintf(rel, sizeof rel, fmt, ap);
    va_end(ap);
    LOCK(); char *s = xprintf("%s/%s", g_data, rel); UNLOCK();
    return s;
}

static int mkdirs(const char *path) {
    char tmp[PATH_MAX];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++)
        if (*p == '/') *p = 0, mkdir(tmp, 0777), *p = '/';
    return mkdir(tmp, 0777) == 0 || errno == EEXIST ? 0 : -1;
}

static void mkdir_data(const char *sub) {
    char *p = data_file("%s", sub);
    mkdirs(p);
    free(p);
}

static uint32_t crc_tab[256];

static uint32_t crc32_update(uint32_t crc, const void *data, size_t n) {
    const unsigned char *p = data;
    crc = ~crc;
    while (n--) crc = crc_tab[(crc ^ *p++) & 0xFF] ^ (crc >> 8);
    return ~crc;
}

static uint32_t rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t rd32(const unsigned char *p) { return rd16(p) | (uint32_t)rd16(p + 2) << 16; }

typedef struct { unsigned char *p; size_t n, cap; } buf_t;

static void put(buf_t *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64; b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}

static void put16(buf_t *b, uint32_t v) { unsigned char c[2] = {v, v >> 8}; put(b, c, 2); }
static void put32(buf_t *b, uint32_t v) { put16(b, v & 0xFFFF); put16(b, v >> 16); }
static void put32be(buf_t *b, uint32_t v) { unsigned char c[4] = {v >> 24, v >> 16, v >> 8, v}; put(b, c, 4); }

static int write_file(const char *path, const buf_t *b) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(b->p, 1, b->n, f) == b->n;
    return fclose(f) == 0 && ok ? 0 : -1;
}

/* Whole file, at most max bytes; NULL when it cannot be read. */
static unsigned char *read_file(const char *path, size_t max, size_t *len) {
    struct stat st;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    if (fstat(fileno(f), &st) || !S_ISREG(st.st_mode) || (size_t)st.st_size > max) {
        fclose(f);
        return NULL;
    }
    unsigned char *b = malloc(st.st_size + 1);
    *len = fread(b, 1, st.st_size, f); b[*len] = 0;
    fclose(f);
    return b;
}

/* ---- JNI helpers ---- */

static int clear_exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static void del(JNIEnv *env, jobject o) {
    if (o) (*env)->DeleteLocalRef(env, o);
}

/* Calls a static void method of NativeLibrary; an exception it throws is printed and cleared. */
static void lib_call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, LIB);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    if (m) {
        va_list ap; va_start(ap, sig);
        (*env)->CallStaticVoidMethodV(env, c, m, ap);
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    del(env, c);
}

static void report(JNIEnv *env, const char *title, const char *msg) {
    jstring t = jstr(env, title), m = jstr(env, msg);
    lib_call(env, "reportErrorAsync", "(Ljava/lang/String;Ljava/lang/String;)V", t, m);
    del(env, t); del(env, m);
}

static void set_context(JNIEnv *env, jobject ctx) {
    if (!ctx) return;
    jobject ref = (*env)->NewGlobalRef(env, ctx);
    LOCK(); jobject old = g_context; g_context = ref; UNLOCK();
    if (old) (*env)->DeleteGlobalRef(env, old);
}

static jobject prefs(JNIEnv *env) {
    LOCK(); jobject ctx = g_context ? (*env)->NewLocalRef(env, g_context) : NULL; UNLOCK();
    if (!ctx) return NULL;
    jobject sp = NULL;
    jclass pm = (*env)->FindClass(env, "androidx/preference/PreferenceManager");
    jmethodID m = pm ? (*env)->GetStaticMethodID(env, pm, "getDefaultSharedPreferences",
                                                 "(Landroid/content/Context;)Landroid/content/SharedPreferences;") : NULL;
    if (m) sp = (*env)->CallStaticObjectMethod(env, pm, m, ctx);
    if (clear_exc(env)) sp = NULL;
    del(env, pm); del(env, ctx);
    return sp;
}

static jmethodID method_of(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    clear_exc(env);
    del(env, c);
    return m;
}

/* Preference getters: NULL or def when unset, or stored with another type. */
static char *pref_str(JNIEnv *env, jobject sp, const char *key) {
    jmethodID m = sp ? method_of(env, sp, "getString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (!m) return NULL;
    jstring k = jstr(env, key);
    jstring v = (*env)->CallObjectMethod(env, sp, m, k, NULL);
    char *r = clear_exc(env) ? NULL : jdup(env, v);
    del(env, k); del(env, v);
    return r;
}

static double pref_num(JNIEnv *env, jobject sp, const char *key, int isfloat, double def) {
    jmethodID m = sp ? method_of(env, sp, isfloat ? "getFloat" : "getBoolean",
                                 isfloat ? "(Ljava/lang/String;F)F" : "(Ljava/lang/String;Z)Z") : NULL;
    if (!m) return def;
    jstring k = jstr(env, key);
    double r = isfloat ? (*env)->CallFloatMethod(env, sp, m, k, def) : (*env)->CallBooleanMethod(env, sp, m, k, (jboolean)(def != 0));
    del(env, k);
    return clear_exc(env) ? def : r;
}

/* A string set preference as Object[] (NULL when unset). */
static jobjectArray pref_set(JNIEnv *env, jobject sp, const char *key) {
    jmethodID m = sp ? method_of(env, sp, "getStringSet", "(Ljava/lang/String;Ljava/util/Set;)Ljava/util/Set;") : NULL;
    if (!m) return NULL;
    jstring k = jstr(env, key);
    jobject set = (*env)->CallObjectMethod(env, sp, m, k, NULL);
    jobjectArray arr = NULL;
    if (!clear_exc(env) && set) {
        jmethodID ta = method_of(env, set, "toArray", "()[Ljava/lang/Object;");
        arr = ta ? (*env)->CallObjectMethod(env, set, ta) : NULL;
        if (clear_exc(env)) arr = NULL;
    }
    del(env, k); del(env, set);
    return arr;
}

/* Calls a progress callback method taking one String or one int. */
static void cb_str(JNIEnv *env, jobject cb, const char *name, const char *msg) {
    jmethodID m = cb ? method_of(env, cb, name, "(Ljava/lang/String;)V") : NULL;
    if (!m) return;
    jstring s = jstr(env, msg);
    (*env)->CallVoidMethod(env, cb, m, s);
    clear_exc(env);
    del(env, s);
}

static void cb_int(JNIEnv *env, jobject cb, const char *name, int v) {
    jmethodID m = cb ? method_of(env, cb, name, "(I)V") : NULL;
    if (m) (*env)->CallVoidMethod(env, cb, m, (jint)v);
    clear_exc(env);
}

/* A new object of class cls (constructor signature sig), or NULL. */
static jobject new_obj(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", sig) : NULL;
    jobject o = NULL;
    if (ctor) {
        va_list ap; va_start(ap, sig);
        o = (*env)->NewObjectV(env, c, ctor, ap);
        va_end(ap);
    }
    clear_exc(env); del(env, c);
    return o;
}

/* An array of class cls holding items (local references, deleted here). */
static jobjectArray new_array(JNIEnv *env, const char *cls, jobject *items, int n) {
    jclass c = (*env)->FindClass(env, cls);
    jobjectArray arr = c ? (*env)->NewObjectArray(env, n, c, NULL) : NULL;
    for (int i = 0; i < n; i++) {
        if (arr) (*env)->SetObjectArrayElement(env, arr, i, items[i]);
        del(env, items[i]);
    }
    clear_exc(env); del(env, c);
    return arr;
}

/* ---- games ---- */

static void game_free(game_t *g) {
    free(g->path); free(g->title); free(g->serial); free(g->mtime); free(g->cover);
    memset(g, 0, sizeof *g);
}

static void game_dup(game_t *d, const game_t *s) {
    *d = *s; d->path = strdup(nz(s->path));
    d->title = strdup(nz(s->title)); d->serial = strdup(nz(s->serial));
    d->mtime = strdup(nz(s->mtime)); d->cover = s->cover ? strdup(s->cover) : NULL;
}

/* Disc 0, Executable 1, Playlist 2, or -1 for another file. */
static int file_type(const char *name) {
    static const char *const exts[] = {"iso", "bin", "chd", "cso", "gz", "elf", "m3u"};
    const char *dot = strrchr(name, '.');
    for (int i = 0; dot && i < 7; i++)
        if (!strcasecmp(dot + 1, exts[i])) return i < 5 ? 0 : i == 5 ? 1 : 2;
    return -1;
}

static void url_decode(char *s) {
    char *o = s;
    for (; *s; s++) {
        unsigned v;
        if (*s == '%' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2]) && sscanf(s + 1, "%2x", &v) == 1) {
            *o++ = (char)v;
            s += 2;
        } else {
            *o++ = *s;
        }
    }
    *o = 0;
}

/* A plain path for a plain path or a file:// URI; NULL for content:// and other URIs. */
static char *local_path(const char *p) {
    if (!p || (strstr(p, "://") && strncmp(p, "file://", 7))) return NULL;
    char *s = strdup(strncmp(p, "file://", 7) ? p : p + 7);
    url_decode(s);
    size_t n = strlen(s);
    while (n > 1 && s[n - 1] == '/') s[--n] = 0;
    return s;
}

/* Title, serial and region from a file name. */
static void name_game(game_t *g, const char *base) {
    const char *dot = strrchr(base, '.');
    g->title = strndup(base, dot && dot != base ? (size_t)(dot - base) : strlen(base));
    g->type = file_type(base) < 0 ? 0 : file_type(base);
    char serial[64];
    size_t k;
    for (k = 0; g->title[k] && k < sizeof serial - 1; k++)
        serial[k] = isalnum((unsigned char)g->title[k]) ? toupper((unsigned char)g->title[k]) : '_';
    serial[k] = 0;
    g->region = strstr(g->title, "(USA") ? 0 : strstr(g->title, "(Japan") ? 1 : strstr(g->title, "(Europe") ? 2 : 3;
    g->serial = strdup(k ? serial : "UNKNOWN");
}

static void find_cover(game_t *g) {
    free(g->cover);
    g->cover = data_file("covers/%s.png", g->title);
    if (access(g->cover, R_OK)) free(g->cover), g->cover = NULL;
}

/* Describes the file at path; -1 when it is not a readable file. */
static int identify(const char *path, game_t *g) {
    struct stat st;
    memset(g, 0, sizeof *g);
    FILE *f = fopen(path, "rb");
    if (!f || fstat(fileno(f), &st) || !S_ISREG(st.st_mode)) {
        if (f) fclose(f);
        return -1;
    }
    unsigned char *head = malloc(HEAD_BYTES);
    size_t n = fread(head, 1, HEAD_BYTES, f);
    fclose(f);
    const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    g->crc = crc32_update(crc32_update(0, base, strlen(base)), head, n);
    g->crc += !g->crc;
    name_game(g, base);
    free(head);
    char tb[32]; struct tm tm;
    time_t t = st.st_mtime;
    gmtime_r(&t, &tm);
    strftime(tb, sizeof tb, "%Y-%m-%d %H:%M:%S", &tm);
    g->path = strdup(path); g->mtime = strdup(tb);
    g->size = st.st_size; g->mt = st.st_mtime;
    return 0;
}

/* Copy of the listed game with that path (or serial and CRC when path is NULL); -1 when none. */
static int find_game(const char *path, const char *serial, uint32_t crc, game_t *out) {
    int found = -1;
    LOCK();
    for (int i = 0; i < g_ngames && found < 0; i++) {
        game_t *g = &g_games[i];
        if (path ? !strcmp(g->path, path) : (!strcmp(g->serial, serial) && g->crc == crc)) {
            if (out) game_dup(out, g);
            found = i;
        }
    }
    UNLOCK();
    return found;
}

/* The game a boot path or a new disc names: the listed game, else the file; -1 when there is none. */
static int identify_boot(const char *boot, game_t *g) {
    if (find_game(boot, NULL, 0, g) >= 0) return 0;
    char *local = local_path(boot);
    int r = local ? identify(local, g) : -1;
    free(local);
    return r;
}

typedef struct { char **v; int n, cap; } strlist;

static void scan_dir(const char *dir, int recursive, strlist *out) {
    struct dirent **names;
    int n = scandir(dir, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        const char *nm = names[i]->d_name;
        char *full = xprintf("%s/%s", strcmp(dir, "/") ? dir : "", nm);
        struct stat st;
        int dup = 0;
        for (int j = 0; j < out->n && !dup; j++) dup = !strcmp(out->v[j], full);
        if (!strcmp(nm, ".") || !strcmp(nm, "..") || dup) {
            free(full);
        } else if (!lstat(full, &st) && S_ISDIR(st.st_mode)) {
            if (recursive) scan_dir(full, 1, out);
            free(full);
        } else if (!stat(full, &st) && S_ISREG(st.st_mode) && file_type(nm) >= 0) {
            if (out->n == out->cap) out->v = realloc(out->v, (out->cap = out->cap * 2 + 16) * sizeof *out->v);
            out->v[out->n++] = full;
        } else {
            free(full);
        }
        free(names[i]);
    }
    if (n >= 0) free(names);
}

JNIEXPORT void JNICALL FN(refreshGameList)(JNIEnv *env, jclass cls, jboolean invalidate, jobject cb) {
    static const char *const keys[2] = {"GameList/Paths", "GameList/RecursivePaths"};
    jobject sp = prefs(env);
    strlist files = {0};
    int folders = 0, kept = 0, n = 0;
    cb_str(env, cb, "setTitle", "Scanning game folders...");
    for (int r = 0; r < 2; r++) {
        jobjectArray arr = pref_set(env, sp, keys[r]);
        int count = arr ? (*env)->GetArrayLength(env, arr) : 0;
        for (int i = 0; i < count; i++) {
            jstring s = (*env)->GetObjectArrayElement(env, arr, i);
            char *given = jdup(env, s), *dir = local_path(given);
            DIR *d = dir ? opendir(dir) : NULL;
            char *msg;
            if (d) {
                closedir(d);
                msg = xprintf("Scanning %s...", dir);
                cb_str(env, cb, "setStatusText", msg);
                scan_dir(dir, r, &files);
                folders++;
            } else {
                msg = xprintf("Cannot read the game folder '%s'.", nz(given));
                cb_str(env, cb, "modalError", msg);
            }
            free(msg); free(dir); free(given); del(env, s);
        }
        del(env, arr);
    }
    del(env, sp);
    cb_int(env, cb, "setProgressRange", files.n);
    game_t *list = calloc(files.n + 1, sizeof *list);
    for (int i = 0; i < files.n; i++) {
        cb_int(env, cb, "setProgressValue", i);
        cb_str(env, cb, "setStatusText", strrchr(files.v[i], '/') + 1);
        struct stat st;
        game_t *g = &list[n];
        int old = invalidate || stat(files.v[i], &st) ? -1 : find_game(files.v[i], NULL, 0, g);
        if (old >= 0 && (g->size != st.st_size || g->mt != st.st_mtime)) {
            game_free(g);
            old = -1;
        }
        if (old >= 0 || identify(files.v[i], g) == 0) {
            find_cover(g);
            kept += old >= 0;
            n++;
        }
        free(files.v[i]);
    }
    cb_int(env, cb, "setProgressValue", files.n);
    free(files.v);
    LOCK(); game_t *oldlist = g_games; int oldn = g_ngames; g_games = list; g_ngames = n; UNLOCK();
    for (int i = 0; i < oldn; i++) game_free(&oldlist[i]);
    free(oldlist);
    logv("game list folders=%d games=%d kept=%d", folders, n, kept);
}

static jobject new_entry(JNIEnv *env, const game_t *g) {
    jstring p = jstr(env, g->path), s = jstr(env, g->serial), t = jstr(env, g->title), m = jstr(env, g->mtime),
            cv = jstr(env, g->cover);
    jobject o = new_obj(env, "xyz/calvevia/android/GameListEntry",
                        "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;IILjava/lang/String;)V",
                        g->region, g->type, p, s, t, (jlong)g->size, m, (jint)g->crc, 0, cv);
    del(env, p); del(env, s); del(env, t); del(env, m); del(env, cv);
    return o;
}

JNIEXPORT jobjectArray JNICALL FN(getGameListEntries)(JNIEnv *env, jclass cls) {
    LOCK();
    int n = g_ngames;
    game_t *copy = calloc(n + 1, sizeof *copy);
    for (int i = 0; i < n; i++) game_dup(&copy[i], &g_games[i]);
    UNLOCK();
    jobject *items = calloc(n + 1, sizeof *items);
    for (int i = 0; i < n; i++) {
        items[i] = new_entry(env, &copy[i]);
        game_free(&copy[i]);
    }
    jobjectArray arr = new_array(env, "xyz/calvevia/android/GameListEntry", items, n);
    free(copy); free(items);
    return arr;
}

JNIEXPORT jobject JNICALL FN(getGameListEntry)(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jdup(env, jpath);
    game_t g;
    jobject o = path && find_game(path, NULL, 0, &g) >= 0 ? new_entry(env, &g) : NULL;
    if (o) game_free(&g);
    free(path);
    return o;
}

JNIEXPORT jstring JNICALL FN(getPathForSerialAndCRC)(JNIEnv *env, jclass cls, jstring jserial, jint crc) {
    char *serial = jdup(env, jserial);
    game_t g;
    jstring r = serial && find_game(NULL, serial, (uint32_t)crc, &g) >= 0 ? jstr(env, g.path) : NULL;
    if (r) game_free(&g);
    free(serial);
    return r;
}

JNIEXPORT jstring JNICALL FN(lookupGameNameBySerial)(JNIEnv *env, jclass cls, jstring jserial) {
    char *serial = jdup(env, jserial);
    jstring r = NULL;
    LOCK();
    for (int i = 0; serial && i < g_ngames && !r; i++)
        if (!strcmp(g_games[i].serial, serial)) r = jstr(env, g_games[i].title);
    UNLOCK();
    free(serial);
    return r;
}

/* ---- BIOS ---- */

static char *bios_describe(const char *path) {
    size_t n;
    unsigned char *b = path ? read_file(path, 8 * 1024 * 1024, &n) : NULL;
    char *desc = NULL;
    for (size_t o = 0; b && o + 16 <= n && o < 65536 && !desc; o += 16) {
        if (memcmp(b + o, "RESET\0\0\0\0\0", 10)) continue;
        uint64_t at = 0;
        for (size_t e = o; e + 16 <= n && b[e]; e += 16) {
            if (!memcmp(b + e, "ROMVER\0\0\0\0", 10)) {
                const unsigned char *v = b + at;
                int ok = at + 14 <= n && isupper(v[4]) && isalpha(v[5]);
                for (int i = 0; i < 14 && ok; i++) ok = i == 4 || i == 5 || isdigit(v[i]);
                if (ok)
                    desc = xprintf("%s v%.2s.%.2s (%.4s-%.2s-%.2s)", v[4] == 'J' ? "Japan" : v[4] == 'A' ? "USA"
                                   : v[4] == 'E' ? "Europe" : v[4] == 'H' ? "Asia" : v[4] == 'C' ? "China" : "Other",
                                   v, v + 2, v + 6, v + 10, v + 12);
                break;
            }
            at += (rd32(b + e + 12) + 15ULL) & ~15ULL;
        }
    }
    free(b);
    return desc;
}

JNIEXPORT jstring JNICALL FN(getBIOSDescription)(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jdup(env, jpath), *desc = bios_describe(path);
    jstring r = jstr(env, desc);
    free(desc); free(path);
    return r;
}

/* Description of the BIOS that Filenames/BIOS names in bios/; when it names no valid image there, of
 * the first valid image in bios/ by name; NULL when there is none. */
static char *selected_bios(JNIEnv *env) {
    jobject sp = prefs(env);
    char *name = pref_str(env, sp, "Filenames/BIOS");
    del(env, sp);
    char *path = name && *name && !strchr(name, '/') ? data_file("bios/%s", name) : NULL;
    char *desc = bios_describe(path);
    free(path); free(name);
    struct dirent **names;
    char *dir = data_file("bios");
    int n = desc ? -1 : scandir(dir, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        if (!desc && names[i]->d_name[0] != '.') {
            path = data_file("bios/%s", names[i]->d_name);
            desc = bios_describe(path);
            free(path);
        }
        free(names[i]);
    }
    if (n >= 0) free(names);
    free(dir);
    return desc;
}

JNIEXPORT jboolean JNICALL FN(isBIOSAvailable)(JNIEnv *env, jclass cls) {
    char *desc = selected_bios(env);
    int ok = desc != NULL;
    free(desc);
    return ok;
}

/* ---- memory cards ---- */

static jobject card_info(JNIEnv *env, const char *name) {
    struct stat st;
    char *path = data_file("memcards/%s", name);
    int ok = !stat(path, &st) && (S_ISDIR(st.st_mode) || S_ISREG(st.st_mode));
    free(path);
    if (!ok) return NULL;
    jstring s = jstr(env, name);
    jobject o = new_obj(env, "xyz/calvevia/android/MemoryCardInfo", "(Ljava/lang/String;IJ)V", s,
                        S_ISDIR(st.st_mode) ? 2 : 1, (jlong)(S_ISDIR(st.st_mode) ? 0 : st.st_size));
    del(env, s);
    return o;
}

JNIEXPORT jobject JNICALL FN(getMemoryCardInfo)(JNIEnv *env, jclass cls, jstring jname) {
    char *name = jdup(env, jname);
    jobject o = name && *name ? card_info(env, name) : NULL;
    free(name);
    return o;
}

JNIEXPORT jobjectArray JNICALL FN(getAvailableMemoryCards)(JNIEnv *env, jclass cls, jboolean contextOnly) {
    struct dirent **names;
    char *dir = data_file("memcards");
    int n = scandir(dir, &names, NULL, alphasort), count = 0;
    jobject *cards = calloc(n > 0 ? n : 1, sizeof *cards);
    for (int i = 0; i < n; i++) {
        if (names[i]->d_name[0] != '.' && (cards[count] = card_info(env, names[i]->d_name))) count++;
        free(names[i]);
    }
    if (n >= 0) free(names);
    jobjectArray arr = new_array(env, "xyz/calvevia/android/MemoryCardInfo", cards, count);
    free(cards); free(dir);
    return arr;
}

JNIEXPORT jboolean JNICALL FN(createMemoryCard)(JNIEnv *env, jclass cls, jstring jname, jint type, jint fileType) {
    char *name = jdup(env, jname);
    mkdir_data("memcards");
    char *path = name && *name ? data_file("memcards/%s", name) : NULL;
    int ok = 0;
    if (path && type == 2) {
        ok = mkdir(path, 0777) == 0;
    } else if (path && type == 1 && fileType >= 1 && fileType <= 4) {
        int fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0666);
        ok = fd >= 0 && ftruncate(fd, (off_t)(8 << (fileType - 1)) * 1024 * 1024) == 0;
        if (fd >= 0 && close(fd)) ok = 0;
        if (fd >= 0 && !ok) unlink(path);
    }
    logv("memory card create name=%s type=%d size=%d %s", nz(name), type, fileType, ok ? "ok" : "failed");
    free(path); free(name);
    return ok;
}

/* ---- pads, hotkeys, vibration ---- */

JNIEXPORT jobjectArray JNICALL FN(getPadBindNames)(JNIEnv *env, jclass cls, jstring jtype) {
    char *type = jdup(env, jtype);
    jobject items[NBINDS];
    int ds2 = type && !strcmp(type, "DualShock2");
    for (int i = 0; ds2 && i < NBINDS; i++) items[i] = jstr(env, pad_binds[i]);
    free(type);
    return ds2 ? new_array(env, "java/lang/String", items, NBINDS) : NULL;
}

JNIEXPORT jint JNICALL FN(getPadVibrationCapabilities)(JNIEnv *env, jclass cls, jstring jtype) {
    char *type = jdup(env, jtype);
    int caps = type && !strcmp(type, "DualShock2") ? 1 : 0;
    free(type);
    return caps;
}

JNIEXPORT jobjectArray JNICALL FN(getHotkeyInfoList)(JNIEnv *env, jclass cls) {
    jobject items[NHOTKEYS];
    for (int i = 0; i < NHOTKEYS; i++) {
        jstring a = jstr(env, hotkeys[i][0]), b = jstr(env, hotkeys[i][1]), d = jstr(env, hotkeys[i][2]);
        items[i] = new_obj(env, "xyz/calvevia/android/HotkeyInfo", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", a, b, d);
        del(env, a); del(env, b); del(env, d);
    }
    return new_array(env, "xyz/calvevia/android/HotkeyInfo", items, NHOTKEYS);
}

static jobject field_of(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    jobject v = f ? (*env)->GetObjectField(env, o, f) : NULL;
    clear_exc(env);
    del(env, c);
    return v;
}

static char *device_descriptor(JNIEnv *env, jobject d) {
    jstring s = d ? field_of(env, d, "descriptor", "Ljava/lang/String;") : NULL;
    char *r = jdup(env, s);
    del(env, s);
    return r;
}

JNIEXPORT void JNICALL FN(setInputDevices)(JNIEnv *env, jclass cls, jobjectArray devices) {
    int n = devices ? (*env)->GetArrayLength(env, devices) : 0;
    jobject *refs = calloc(n + 1, sizeof *refs);
    char line[768] = "";
    for (int i = 0; i < n; i++) {
        jobject d = (*env)->GetObjectArrayElement(env, devices, i);
        refs[i] = d ? (*env)->NewGlobalRef(env, d) : NULL;
        char *desc = device_descriptor(env, d);
        size_t l = strlen(line);
        snprintf(line + l, sizeof line - l, " %s", desc ? desc : "?");
        free(desc); del(env, d);
    }
    LOCK(); jobject *old = g_dev; int oldn = g_ndev; g_dev = refs; g_ndev = n; UNLOCK();
    for (int i = 0; i < oldn; i++)
        if (old[i]) (*env)->DeleteGlobalRef(env, old[i]);
    free(old);
    logv("input devices count=%d%s", n, line);
}

static jobject device_at(JNIEnv *env, int i) {
    LOCK(); jobject d = i >= 0 && i < g_ndev && g_dev[i] ? (*env)->NewLocalRef(env, g_dev[i]) : NULL; UNLOCK();
    return d;
}

/* Binding targets whose stored value equals want: {port 0-1, bind} for pads, {-1, hotkey} for hotkeys. */
static int find_bindings(JNIEnv *env, jobject sp, const char *want, int out[][2], int max) {
    char key[96];
    int n = 0;
    for (int port = 0; port < 2; port++) {
        snprintf(key, sizeof key, "Pad%d/Type", port + 1);
        char *type = pref_str(env, sp, key);
        int ds2 = !strcmp(type ? type : port == 0 ? "DualShock2" : "None", "DualShock2");
        free(type);
        for (int b = 0; ds2 && b < NBINDS && n < max; b++) {
            snprintf(key, sizeof key, "Pad%d/%s", port + 1, pad_binds[b]);
            char *v = pref_str(env, sp, key);
            if (v && !strcmp(v, want)) {
                out[n][0] = port;
                out[n++][1] = b;
            }
            free(v);
        }
    }
    for (int h = 0; h < NHOTKEYS && n < max; h++) {
        snprintf(key, sizeof key, "Hotkeys/%s", hotkeys[h][1]);
        char *v = pref_str(env, sp, key);
        if (v && !strcmp(v, want)) {
            out[n][0] = -1;
            out[n++][1] = h;
        }
        free(v);
    }
    return n;
}

/* The vibrator a motor binding ("<descriptor>/Vibrator<k>") names, and its device. */
static jobject motor_vibrator(JNIEnv *env, jobject sp, int port, const char *motor, jobject *dev) {
    char key[64];
    snprintf(key, sizeof key, "Pad%d/%s", port + 1, motor);
    char *v = pref_str(env, sp, key), *slash = v ? strrchr(v, '/') : NULL;
    int k;
    jobject vib = NULL;
    *dev = NULL;
    if (slash && sscanf(slash + 1, "Vibrator%d", &k) == 1) {
        *slash = 0;
        for (int i = 0; !*dev; i++) {
            jobject d = device_at(env, i);
            if (!d) break;
            char *desc = device_descriptor(env, d);
            if (desc && !strcmp(desc, v)) *dev = d;
            else del(env, d);
            free(desc);
        }
        jobjectArray arr = *dev ? field_of(env, *dev, "vibrators", "[Landroid/os/Vibrator;") : NULL;
        if (arr && k >= 0 && k < (*env)->GetArrayLength(env, arr))
            vib = (*env)->GetObjectArrayElement(env, arr, k);
        del(env, arr);
    }
    free(v);
    return vib;
}

static int intensity(float v) {
    return v <= 0 ? 0 : v >= 1 ? 255 : (int)(v * 255 + 0.5f);
}

static void update_vibration(JNIEnv *env, jobject sp, int port) {
    char key[64];
    LOCK(); float large = vm.pad[port][BIND_L2], small = vm.pad[port][BIND_R2]; UNLOCK();
    snprintf(key, sizeof key, "Pad%d/LargeMotorScale", port + 1);
    int il = intensity(large * pref_num(env, sp, key, 1, 1.0));
    snprintf(key, sizeof key, "Pad%d/SmallMotorScale", port + 1);
    int is = intensity(small * pref_num(env, sp, key, 1, 1.0));
    LOCK();
    int same = vm.motor[port][0] == il && vm.motor[port][1] == is;
    vm.motor[port][0] = il; vm.motor[port][1] = is;
    UNLOCK();
    if (same) return;
    jobject dl, ds, vl = motor_vibrator(env, sp, port, "LargeMotor", &dl), vs = motor_vibrator(env, sp, port, "SmallMotor", &ds);
    jobject mgr = vl && vs && (*env)->IsSameObject(env, dl, ds) ? field_of(env, dl, "vibratorManager", "Ljava/lang/Object;") : NULL;
    logv("vibrate port=%d large=%d small=%d", port + 1, il, is);
    if (vl && vs && (*env)->IsSameObject(env, vl, vs)) {
        lib_call(env, "setVibratorIntensity", "(Landroid/os/Vibrator;I)V", vl, il > is ? il : is);
    } else if (mgr) {
        lib_call(env, "setManagedVibratorIntensity", "(Ljava/lang/Object;Landroid/os/Vibrator;ILandroid/os/Vibrator;I)V",
                 mgr, vl, il, vs, is);
    } else {
        if (vl) lib_call(env, "setVibratorIntensity", "(Landroid/os/Vibrator;I)V", vl, il);
        if (vs) lib_call(env, "setVibratorIntensity", "(Landroid/os/Vibrator;I)V", vs, is);
    }
    del(env, mgr); del(env, vl); del(env, vs); del(env, dl); del(env, ds);
}

static void set_pad(int port, int bind, float value, char *line, size_t size) {
    LOCK(); vm.pad[port][bind] = value; UNLOCK();
    size_t l = strlen(line);
    snprintf(line + l, size - l, " Pad%d/%s=%.2f", port + 1, pad_binds[bind], value);
}

/* ---- VM ---- */

static void game_changed(JNIEnv *env, const game_t *g) {
    jstring t = jstr(env, g->title), p = jstr(env, g->path), s = jstr(env, g->serial);
    lib_call(env, "gameChanged", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", t, p, s, (jint)g->crc);
    del(env, t); del(env, p); del(env, s);
}

static void toggle_limiter(int mode) {
    LOCK(); vm.limiter = vm.limiter == mode ? 0 : mode; mode = vm.limiter; UNLOCK();
    logv("limiter mode=%d", mode);
}

static void toggle_software(void) {
    LOCK();
    vm.software = !vm.software;
    const char *r = vm.software ? "software" : !strcmp(vm.renderer, "software") ? "auto" : vm.renderer;
    char name[32];
    snprintf(name, sizeof name, "%s", r);
    UNLOCK();
    logv("renderer %s", name);
}

static void apply_settings(JNIEnv *env) {
    jobject sp = prefs(env);
    char *r = pref_str(env, sp, "EmuCore/GS/Renderer");
    int limit = pref_num(env, sp, "EmuCore/GS/FrameLimitEnable", 0, 1);
    int cheats = pref_num(env, sp, "EmuCore/EnableCheats", 0, 0);
    del(env, sp);
    LOCK();
    snprintf(vm.renderer, sizeof vm.renderer, "%s", r ? r : "auto");
    vm.software = !strcmp(vm.renderer, "software"); vm.limiter = limit ? 0 : 3;
    UNLOCK();
    logv("apply settings renderer=%s framelimit=%d cheats=%d", r ? r : "auto", limit, cheats);
    free(r);
}

/* PNG of the stand-in's screen: the game's colour with a bar that moves with the frame count. */
static void screenshot(buf_t *png, uint32_t crc, unsigned long frames) {
    enum { W = 160, H = 120, ROW = 1 + W * 3 }; /* one stored deflate block holds it all */
    unsigned char raw[ROW * H];
    unsigned char colour[3] = {64 + (crc >> 16 & 0x7F), 64 + (crc >> 8 & 0x7F), 64 + (crc & 0x7F)}, white[3] = {255, 255, 255};
    uint32_t a = 1, b = 0;
    for (int y = 0; y < H; y++) {
        raw[y * ROW] = 0;
        for (int x = 0; x < W; x++) memcpy(raw + y * ROW + 1 + x * 3, (unsigned long)y - frames % H < 12 ? white : colour, 3);
    }
    for (size_t i = 0; i < sizeof raw; i++) a = (a + raw[i]) % 65521, b = (b + a) % 65521;
    buf_t z = {0}, chunk = {0};
    put(&z, "\x78\x01\x01", 3);
    put16(&z, sizeof raw); put16(&z, ~sizeof raw & 0xFFFF); put(&z, raw, sizeof raw); put32be(&z, b << 16 | a);
    unsigned char ihdr[13] = {0, 0, 0, W, 0, 0, 0, H, 8, 2, 0, 0, 0};
    const buf_t data[3] = {{ihdr, 13, 13}, z, {NULL, 0, 0}};
    put(png, "\x89PNG\r\n\x1a\n", 8);
    for (int i = 0; i < 3; i++) {
        chunk.n = 0;
        put(&chunk, i == 0 ? "IHDR" : i == 1 ? "IDAT" : "IEND", 4);
        if (data[i].n) put(&chunk, data[i].p, data[i].n);
        put32be(png, data[i].n); put(png, chunk.p, chunk.n); put32be(png, crc32_update(0, chunk.p, chunk.n));
    }
    free(z.p); free(chunk.p);
}

/* A zip with stored (uncompressed) entries. */
static void zip_build(buf_t *zip, const char *const *names, const buf_t *data, int n) {
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    uint32_t dtime = tm.tm_hour << 11 | tm.tm_min << 5 | tm.tm_sec / 2;
    uint32_t ddate = (tm.tm_year - 80) << 9 | (tm.tm_mon + 1) << 5 | tm.tm_mday, offs[4], crcs[4];
    for (int pass = 0; pass < 2; pass++) {
        size_t cd = zip->n;
        for (int i = 0; i < n; i++) {
            if (!pass) {
                offs[i] = zip->n; crcs[i] = crc32_update(0, data[i].p, data[i].n);
            }
            put32(zip, pass ? 0x02014b50 : 0x04034b50);
            if (pass) put16(zip, 20);
            put16(zip, 20); put32(zip, 0); /* version, flags, method */
            put16(zip, dtime); put16(zip, ddate); put32(zip, crcs[i]); put32(zip, data[i].n); put32(zip, data[i].n);
            put16(zip, strlen(names[i])); put16(zip, 0);
            if (pass) { /* comment, disk, attributes, offset */
                put32(zip, 0); put16(zip, 0); put32(zip, 0); put32(zip, offs[i]);
            }
            put(zip, names[i], strlen(names[i]));
            if (!pass) put(zip, data[i].p, data[i].n);
        }
        if (pass) {
            put32(zip, 0x06054b50); put32(zip, 0); put16(zip, n); put16(zip, n);
            put32(zip, zip->n - 12 - cd); put32(zip, cd); put16(zip, 0);
        }
    }
}

/* A stored entry of a zip the stand-in wrote. */
static unsigned char *zip_find(unsigned char *z, size_t n, const char *name, size_t *len) {
    for (size_t o = 0; o + 30 <= n && rd32(z + o) == 0x04034b50;) {
        uint32_t size = rd32(z + o + 18), nl = rd16(z + o + 26), d = o + 30 + nl + rd16(z + o + 28);
        if (d + (uint64_t)size > n) break;
        if (rd16(z + o + 8) == 0 && nl == strlen(name) && !memcmp(z + o + 30, name, nl)) {
            *len = size;
            return z + d;
        }
        o = d + size;
    }
    return NULL;
}

/* Copy of the running game; -1 when no game runs. */
static int current_game(game_t *g, unsigned long *frames) {
    LOCK();
    int ok = vm.running && vm.game.crc;
    if (ok) game_dup(g, &vm.game);
    if (frames) *frames = vm.frames;
    UNLOCK();
    return ok ? 0 : -1;
}

static char *state_path(const game_t *g, int slot) {
    return data_file("sstates/%s (%08X).%02d.p2s", g->serial, g->crc, slot);
}

static void save_state(JNIEnv *env, int slot) {
    game_t g; unsigned long frames;
    if (current_game(&g, &frames)) {
        logv("save state slot=%d failed: no game running", slot);
        report(env, "Save State", "No game is running.");
        return;
    }
    mkdir_data("sstates");
    char *path = state_path(&g, slot);
    char *info = xprintf("serial=%s\ncrc=%08X\npath=%s\nframe=%lu\n", g.serial, g.crc, g.path, frames);
    buf_t data[2] = {{0}, {(unsigned char *)info, strlen(info), strlen(info)}}, zip = {0};
    const char *names[2] = {"Screenshot.png", "StateInfo.txt"};
    screenshot(&data[0], g.crc, frames);
    zip_build(&zip, names, data, 2);
    int ok = write_file(path, &zip) == 0;
    logv("save state slot=%d path=%s frame=%lu%s", slot, path, frames, ok ? "" : " failed");
    if (!ok) report(env, "Save State", "Cannot write the save state.");
    free(zip.p); free(data[0].p); free(info); free(path); game_free(&g);
}

static void load_state(JNIEnv *env, const char *path, int slot) {
    size_t n, len;
    unsigned char *z = read_file(path, 64 * 1024 * 1024, &n);
    unsigned char *info = z ? zip_find(z, n, "StateInfo.txt", &len) : NULL;
    char *text = info ? strndup((char *)info, len) : NULL;
    char *crcs = text ? strstr(text, "crc=") : NULL, *fr = text ? strstr(text, "frame=") : NULL;
    unsigned crc = 0;
    unsigned long frame = 0;
    const char *err = !z ? "is missing" : !crcs || !fr || sscanf(crcs, "crc=%x", &crc) != 1 || sscanf(fr, "frame=%lu", &frame) != 1
                          ? "is not a save state" : NULL;
    LOCK();
    if (!err && (!vm.running || vm.game.crc != crc)) err = "belongs to another game";
    if (!err) vm.frames = frame;
    UNLOCK();
    if (!err) {
        logv("load state slot=%d path=%s frame=%lu", slot, path, frame);
    } else {
        logv("load state slot=%d path=%s failed: %s", slot, path, err);
        char *msg = xprintf("Save state %s %s.", path, err);
        report(env, "Load State", msg);
        free(msg);
    }
    free(text); free(z);
}

static void load_state_slot(JNIEnv *env, int slot) {
    game_t g;
    if (current_game(&g, NULL)) {
        logv("load state slot=%d failed: no game running", slot);
        report(env, "Load State", "No game is running.");
        return;
    }
    char *path = state_path(&g, slot);
    load_state(env, path, slot);
    free(path); game_free(&g);
}

static void run_hotkey(JNIEnv *env, int h) {
    if (h == HK_PAUSE_MENU) {
        logv("hotkey pause menu");
        lib_call(env, "showPauseMenu", "()V");
    } else {
        toggle_limiter(1);
    }
}

/* Resolves a key (axis 0) or axis (axis 1) event of a device against the bindings. With act, sets the pad values
   (an axis binding "+Axis<n>" takes the positive side, "-Axis<n>" the negative), runs pressed hotkeys and
   logs; returns how many bindings match. */
static int input_event(JNIEnv *env, int device, int axis, int code, float value, int act) {
    enum { MAXHITS = NBINDS * 2 + NHOTKEYS };
    jobject sp = prefs(env), d = device_at(env, device);
    char *desc = device_descriptor(env, d), want[512], line[512] = "";
    int hits[MAXHITS][2], run[NHOTKEYS], nrun = 0, total = 0, touched[2] = {0, 0};
    for (int sign = 0; desc && sign < 1 + axis; sign++) {
        if (axis) snprintf(want, sizeof want, "%s/%cAxis%d", desc, sign ? '-' : '+', code);
        else snprintf(want, sizeof want, "%s/Button%d", desc, code);
        int n = find_bindings(env, sp, want, hits, MAXHITS);
        float v = sign ? -value : value;
        for (int i = 0; act && i < n; i++) {
            size_t l = strlen(line);
            if (hits[i][0] >= 0) {
                set_pad(hits[i][0], hits[i][1], v > 0 ? v : 0, line, sizeof line);
                touched[hits[i][0]] = 1;
            } else {
                snprintf(line + l, sizeof line - l, " Hotkeys/%s", hotkeys[hits[i][1]][1]);
                if (v > 0 && !axis) run[nrun++] = hits[i][1];
            }
        }
        total += n;
    }
    if (act && axis) logv("axis device=%d axis=%d value=%.2f ->%s", device, code, value, total ? line : " unbound");
    else if (act) logv("button device=%d code=%d pressed=%d ->%s", device, code, value > 0, total ? line : " unbound");
    for (int i = 0; i < nrun; i++) run_hotkey(env, run[i]);
    for (int p = 0; p < 2; p++)
        if (touched[p]) update_vibration(env, sp, p);
    free(desc); del(env, d); del(env, sp);
    return total;
}

JNIEXPORT void JNICALL FN(handleControllerButtonEvent)(JNIEnv *env, jclass cls, jint device, jint button, jboolean pressed) {
    input_event(env, device, 0, button, pressed ? 1.0f : 0.0f, 1);
}

JNIEXPORT void JNICALL FN(handleControllerAxisEvent)(JNIEnv *env, jclass cls, jint device, jint axis, jfloat value) {
    input_event(env, device, 1, axis, value, 1);
}

JNIEXPORT jboolean JNICALL FN(hasAnyBindingsForControllerButton)(JNIEnv *env, jclass cls, jint device, jint button) {
    return input_event(env, device, 0, button, 0, 0) > 0;
}

JNIEXPORT void JNICALL FN(setPadValue)(JNIEnv *env, jclass cls, jint button, jint index, jfloat value) {
    char line[64] = "";
    if (index < 0 || index > 1 || button < 0 || button >= NBINDS) {
        logv("pad index=%d button=%d ignored", index, button);
        return;
    }
    set_pad(index, button, value, line, sizeof line);
    logv("pad%s", line);
    jobject sp = prefs(env);
    update_vibration(env, sp, index);
    del(env, sp);
}

JNIEXPORT jboolean JNICALL FN(initialize)(JNIEnv *env, jclass cls, jobject ctx, jstring dataDir, jstring cacheDir, jstring deviceName) {
    static const char *const dirs[] = {"bios", "memcards", "sstates", "cheats", "gamesettings", "covers"};
    char *data = jdup(env, dataDir), *device = jdup(env, deviceName);
    set_context(env, ctx);
    LOCK(); snprintf(g_data, sizeof g_data, "%s", nz(data)); UNLOCK();
    int ok = data && *data && mkdirs(data) == 0;
    for (int i = 0; ok && i < 6; i++) {
        char *p = data_file("%s", dirs[i]);
        ok = mkdirs(p) == 0;
        free(p);
    }
    logv("initialize data=%s device=%s %s", nz(data), nz(device), ok ? "ok" : "failed");
    free(data); free(device);
    return ok;
}

JNIEXPORT void JNICALL FN(runVMThread)(JNIEnv *env, jclass cls, jobject ctx, jstring jboot, jboolean defaultGPU, jstring jextra) {
    char *boot = jdup(env, jboot), *extra = jdup(env, jextra), *err = NULL;
    game_t g = {0};
    set_context(env, ctx);
    apply_settings(env);
    if (boot) {
        if (identify_boot(boot, &g)) err = xprintf("Cannot open %s.", boot);
    } else {
        char *desc = selected_bios(env);
        if (!desc) err = strdup("No BIOS image is selected.");
        g.title = desc ? desc : strdup("BIOS");
        g.path = strdup(""), g.serial = strdup("");
    }
    LOCK();
    vm.running = 1; vm.paused = 0; vm.frames = 0;
    memset(vm.pad, 0, sizeof vm.pad);
    memset(vm.motor, 0, sizeof vm.motor);
    game_free(&vm.game);
    game_dup(&vm.game, &g);
    UNLOCK();
    if (err) {
        logv("boot path=%s gpu=%d failed: %s", boot ? boot : "(BIOS)", defaultGPU, err);
        report(env, "Boot", err);
    } else {
        logv("boot path=%s gpu=%d title=%s serial=%s crc=%08X", boot ? boot : "(BIOS)", defaultGPU, g.title, g.serial, g.crc);
        game_changed(env, &g);
        if (extra && *extra) load_state(env, extra, -1);
    }
    for (;;) {
        LOCK();
        int done = vm.stop;
        if (!vm.paused && !done) vm.frames++;
        long ms = vm.limiter ? 10 : 16; /* turbo or unlimited, else nominal */
        UNLOCK();
        if (done) break;
        struct timespec ts = {0, ms * 1000000L};
        nanosleep(&ts, NULL);
    }
    LOCK();
    unsigned long frames = vm.frames;
    vm.stop = 0; vm.running = 0;
    game_free(&vm.game);
    UNLOCK();
    logv("shutdown frames=%lu", frames);
    game_free(&g); free(err); free(boot); free(extra);
}

JNIEXPORT void JNICALL FN(stopVMThreadLoop)(JNIEnv *env, jclass cls) {
    LOCK(); vm.stop = 1; UNLOCK();
    logv("stop");
}

JNIEXPORT void JNICALL FN(pauseVM)(JNIEnv *env, jclass cls, jboolean pause) {
    LOCK(); vm.paused = pause; UNLOCK();
    logv("pause %d", pause);
}

JNIEXPORT jboolean JNICALL FN(isVMPaused)(JNIEnv *env, jclass cls) {
    LOCK(); int p = vm.paused; UNLOCK();
    return p;
}

JNIEXPORT void JNICALL FN(resetVM)(JNIEnv *env, jclass cls) {
    LOCK(); vm.frames = 0; UNLOCK();
    logv("reset");
}

JNIEXPORT void JNICALL FN(saveStateSlot)(JNIEnv *env, jclass cls, jint slot) { save_state(env, slot); }
JNIEXPORT void JNICALL FN(loadStateSlot)(JNIEnv *env, jclass cls, jint slot) { load_state_slot(env, slot); }
JNIEXPORT void JNICALL FN(toggleLimiterMode)(JNIEnv *env, jclass cls, jint mode) { toggle_limiter(mode); }
JNIEXPORT void JNICALL FN(toggleSoftwareRenderer)(JNIEnv *env, jclass cls) { toggle_software(); }
JNIEXPORT void JNICALL FN(applySettings)(JNIEnv *env, jclass cls) { apply_settings(env); }

JNIEXPORT void JNICALL FN(changeDisc)(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jdup(env, jpath);
    game_t g = {0};
    LOCK(); int running = vm.running; UNLOCK();
    if (!running || !path || identify_boot(path, &g)) {
        logv("change disc path=%s failed: %s", nz(path), running ? "cannot open" : "no VM");
    } else {
        LOCK(); game_free(&vm.game); game_dup(&vm.game, &g); UNLOCK();
        logv("change disc path=%s title=%s serial=%s crc=%08X", path, g.title, g.serial, g.crc);
        game_changed(env, &g);
        game_free(&g);
    }
    free(path);
}

JNIEXPORT void JNICALL FN(changeSurface)(JNIEnv *env, jclass cls, jobject surface, jint format, jint colorSpace) {
    logv("surface valid=%d format=%d colorspace=%d", surface != NULL, format, colorSpace);
}

/* ---- INI files ("[Section]" and "Name = value" lines, as the app's INI reader reads them) ---- */

typedef struct { char *sec, *key, *val; } ini_kv;
typedef struct { ini_kv *v; int n; } ini_t;

static char *trim(char *s) {
    while (isspace((unsigned char)*s)) s++;
    for (size_t n = strlen(s); n && isspace((unsigned char)s[n - 1]);) s[--n] = 0;
    return s;
}

static void ini_set(ini_t *ini, const char *sec, const char *key, const char *val) {
    for (int i = 0; i < ini->n; i++) {
        if (!strcmp(ini->v[i].sec, sec) && !strcmp(ini->v[i].key, key)) {
            free(ini->v[i].val);
            ini->v[i].val = strdup(val);
            return;
        }
    }
    ini->v = realloc(ini->v, (ini->n + 1) * sizeof *ini->v);
    ini->v[ini->n++] = (ini_kv){strdup(sec), strdup(key), strdup(val)};
}

static void ini_load(ini_t *ini, const char *path) {
    char line[4096], sec[512] = "";
    FILE *f = fopen(path, "r");
    while (f && fgets(line, sizeof line, f)) {
        char *s = trim(line), *eq = strchr(s, '=');
        if (*s == '[' && strchr(s, ']')) {
            *strchr(s, ']') = 0;
            snprintf(sec, sizeof sec, "%s", trim(s + 1));
        } else if (*s != ';' && *s != '#' && eq) {
            *eq = 0;
            ini_set(ini, sec, trim(s), trim(eq + 1));
        }
    }
    if (f) fclose(f);
}

static int ini_save(const ini_t *ini, const char *path) {
    FILE *f = fopen(path, "w");
    if (!f) return -1;
    for (int i = 0; i < ini->n; i++) {
        int seen = 0;
        for (int j = 0; j < i && !seen; j++) seen = !strcmp(ini->v[j].sec, ini->v[i].sec);
        if (seen) continue;
        fprintf(f, "%s[%s]\n", i ? "\n" : "", ini->v[i].sec);
        for (int j = i; j < ini->n; j++)
            if (!strcmp(ini->v[j].sec, ini->v[i].sec)) fprintf(f, "%s = %s\n", ini->v[j].key, ini->v[j].val);
    }
    return fclose(f);
}

static void ini_free(ini_t *ini) {
    for (int i = 0; i < ini->n; i++) {
        free(ini->v[i].sec); free(ini->v[i].key); free(ini->v[i].val);
    }
    free(ini->v);
}

JNIEXPORT void JNICALL FN(reloadGameSettings)(JNIEnv *env, jclass cls) {
    game_t g;
    if (current_game(&g, NULL)) {
        logv("reload game settings failed: no game running");
        return;
    }
    ini_t ini = {0};
    char *path = data_file("gamesettings/%08X.ini", g.crc);
    ini_load(&ini, path);
    const char *renderer = NULL;
    for (int i = 0; i < ini.n; i++)
        if (!strcmp(ini.v[i].sec, "EmuCore/GS") && !strcmp(ini.v[i].key, "Renderer")) renderer = ini.v[i].val;
    if (renderer) {
        LOCK(); vm.software = !strcmp(renderer, "software"); UNLOCK();
    }
    logv("reload game settings path=%s entries=%d renderer=%s", path, ini.n, renderer ? renderer : "global");
    ini_free(&ini);
    free(path); game_free(&g);
}

JNIEXPORT void JNICALL FN(reloadPatches)(JNIEnv *env, jclass cls) {
    game_t g;
    if (current_game(&g, NULL)) {
        logv("reload patches failed: no game running");
        return;
    }
    char *path = data_file("cheats/%08X.pnach", g.crc), line[4096];
    int n = 0;
    FILE *f = fopen(path, "r");
    while (f && fgets(line, sizeof line, f)) n += !strncmp(trim(line), "patch", 5);
    if (f) fclose(f);
    logv("reload patches path=%s patches=%d", path, n);
    free(path); game_free(&g);
}

JNIEXPORT void JNICALL FN(setDefaultSettings)(JNIEnv *env, jclass cls, jboolean unsafe) {
    jobject sp = prefs(env);
    jmethodID edit = sp ? method_of(env, sp, "edit", "()Landroid/content/SharedPreferences$Editor;") : NULL;
    jobject ed = edit ? (*env)->CallObjectMethod(env, sp, edit) : NULL;
    int ok = 0;
    if (!clear_exc(env) && ed) {
        static const char *const put_sigs[4][2] = {
            {"putBoolean", "(Ljava/lang/String;Z)Landroid/content/SharedPreferences$Editor;"},
            {"putString", "(Ljava/lang/String;Ljava/lang/String;)Landroid/content/SharedPreferences$Editor;"},
            {"putInt", "(Ljava/lang/String;I)Landroid/content/SharedPreferences$Editor;"},
            {"putFloat", "(Ljava/lang/String;F)Landroid/content/SharedPreferences$Editor;"}};
        for (int i = 0; i < NPRESETS; i++) {
            static const char types[] = "bsif";
            int t = strchr(types, presets[i][1][0]) - types;
            const char *v = presets[i][unsafe ? 3 : 2];
            jmethodID m = method_of(env, ed, put_sigs[t][0], put_sigs[t][1]);
            jstring k = jstr(env, presets[i][0]), s = t == 1 ? jstr(env, v) : NULL;
            jobject r = NULL;
            if (m && t == 0) r = (*env)->CallObjectMethod(env, ed, m, k, (jboolean)!strcmp(v, "true"));
            else if (m && t == 1) r = (*env)->CallObjectMethod(env, ed, m, k, s);
            else if (m && t == 2) r = (*env)->CallObjectMethod(env, ed, m, k, (jint)atoi(v));
            else if (m) r = (*env)->CallObjectMethod(env, ed, m, k, (jdouble)atof(v));
            clear_exc(env);
            del(env, r); del(env, s); del(env, k);
        }
        jmethodID commit = method_of(env, ed, "commit", "()Z");
        ok = commit && (*env)->CallBooleanMethod(env, ed, commit);
        ok &= !clear_exc(env);
    }
    logv("settings preset=%s keys=%d %s", unsafe ? "unsafe" : "safe", NPRESETS, ok ? "ok" : "failed");
    del(env, ed); del(env, sp);
}

JNIEXPORT void JNICALL FN(setDefaultSettingsToIni)(JNIEnv *env, jclass cls, jstring jpath, jboolean unsafe) {
    char *path = jdup(env, jpath);
    ini_t ini = {0};
    if (path) ini_load(&ini, path);
    for (int i = 0; path && i < NPRESETS; i++) {
        char sec[128];
        const char *slash = strrchr(presets[i][0], '/');
        snprintf(sec, sizeof sec, "%.*s", (int)(slash - presets[i][0]), presets[i][0]);
        ini_set(&ini, sec, slash + 1, presets[i][unsafe ? 3 : 2]);
    }
    int ok = path && ini_save(&ini, path) == 0;
    logv("settings preset=%s ini=%s %s", unsafe ? "unsafe" : "safe", nz(path), ok ? "ok" : "failed");
    ini_free(&ini);
    free(path);
}

/* ---- versions ---- */

JNIEXPORT jstring JNICALL FN(getFullScmVersion)(JNIEnv *env, jclass cls) {
    return jstr(env, "emucore stand-in " VERSION " (no emulation, no renderer)");
}

JNIEXPORT jstring JNICALL FN(getDriverInfo)(JNIEnv *env, jclass cls) {
    return jstr(env, "No GPU driver: the stand-in core draws nothing.");
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    for (uint32_t i = 0; i < 256; i++) {
        uint32_t c = i;
        for (int k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
        crc_tab[i] = c;
    }
    return JNI_VERSION_1_6;
}
