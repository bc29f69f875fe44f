/*
 * Stand-in for the native emulator core (libsfrcore). The real core is a whole DS emulator and is
 * not rebuilt here: this library implements the nine methods that NativeCore declares with plain
 * work on what it is given. It checks and reads the ROM (its header and ARM9 binary go into main
 * RAM as a DS boot does), reads every mod file it is handed, applies the plain write codes
 * (types 0, 1 and 2) every frame, keeps the battery save (formatting a blank one on a first start
 * and counting play time in its last four bytes), draws both screens from the keys, the stylus
 * and the frame count, writes a beep for pressed keys and saves and restores its own state.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RAM_BASE 0x02000000u
#define RAM_SIZE 0x400000u
#define SAVE_SIZE 0x80000
#define SCREEN_W 256
#define SCREEN_H 192
#define STATE_MAGIC 0x53524653u /* "SFRS" */

typedef struct { uint32_t address, value; int width; } Poke;

typedef struct {
    uint8_t *ram;
    uint8_t *save;
    long save_size;
    int save_dirty;
    Poke *pokes;
    int poke_count;
    uint32_t frame;
    uint32_t phase;
    int rate;
    int music;
} Core;

static Core *core_of(jlong handle) { return (Core *) (intptr_t) handle; }

/* Main RAM is 4 MiB, mirrored across 0x02000000-0x02FFFFFF. */
static uint8_t *ram_at(Core *c, uint32_t address, int width) {
    if ((address & 0xFF000000u) != RAM_BASE) return NULL;
    uint32_t at = address & (RAM_SIZE - 1);
    return at + width <= RAM_SIZE ? c->ram + at : NULL;
}

static void poke(Core *c, uint32_t address, uint32_t value, int width) {
    uint8_t *p = ram_at(c, address, width);
    for (int i = 0; p && i < width; i++) p[i] = (uint8_t) (value >> (8 * i));
}

JNIEXPORT jlong JNICALL Java_io_selrilio_starforce_NativeCore_nCreate(JNIEnv *env, jclass cls,
        jstring modPath) {
    Core *c = calloc(1, sizeof(Core));
    if (c) c->ram = calloc(1, RAM_SIZE);
    if (c && !c->ram) { free(c); c = NULL; }
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_io_selrilio_starforce_NativeCore_nDestroy(JNIEnv *env, jclass cls,
        jlong handle) {
    Core *c = core_of(handle);
    if (!c) return;
    free(c->ram);
    free(c->save);
    free(c->pokes);
    free(c);
}

/* Reads a whole file; NULL when it cannot be read. */
static uint8_t *slurp(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    uint8_t *data = NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(*size ? *size : 1);
        if (data && fread(data, 1, *size, f) != (size_t) *size) { free(data); data = NULL; }
    }
    fclose(f);
    return data;
}

static jstring error(JNIEnv *env, const char *what, const char *detail) {
    char text[1024];
    snprintf(text, sizeof text, "%s: %s", what, detail);
    return (*env)->NewStringUTF(env, text);
}

/* Keeps the plain write codes of one code list: 0XXXXXXX, 1XXXXXXX and 2XXXXXXX write 32, 16
 * and 8 bits; the other code types need a CPU to mean anything and are left alone. */
static void add_codes(Core *c, const char *text) {
    unsigned words[2];
    int have = 0;
    for (const char *p = text; *p; ) {
        if (*p == '#' || *p == ';') { while (*p && *p != '\n') p++; continue; }
        char *end;
        unsigned long word = strtoul(p, &end, 16);
        if (end == p) { p++; continue; }
        p = end;
        words[have++] = (unsigned) word;
        if (have < 2) continue;
        have = 0;
        int type = words[0] >> 28;
        if (type > 2) continue;
        Poke *grown = realloc(c->pokes, (c->poke_count + 1) * sizeof(Poke));
        if (!grown) return;
        c->pokes = grown;
        c->pokes[c->poke_count++] = (Poke) {(words[0] & 0x0FFFFFFFu) | RAM_BASE,
                words[1], type == 0 ? 4 : type == 1 ? 2 : 1};
    }
}

JNIEXPORT jstring JNICALL Java_io_selrilio_starforce_NativeCore_nLoad(JNIEnv *env, jclass cls,
        jlong handle, jstring romPath, jstring savePath, jobjectArray fileKeys,
        jobjectArray filePaths, jobjectArray cheatNames, jobjectArray cheatCodes, jboolean jit,
        jboolean musicOff, jint audioRate) {
    Core *c = core_of(handle);
    const char *rom = (*env)->GetStringUTFChars(env, romPath, NULL);
    long size = 0;
    uint8_t *image = slurp(rom, &size);
    jstring result = NULL;
    /* Every DS header holds the CRC of the boot logo, 0xCF56, at 0x15C. */
    if (!image) result = error(env, "Cannot read the ROM", rom);
    else if (size < 0x200 || image[0x15C] != 0x56 || image[0x15D] != 0xCF)
        result = error(env, "Not a DS image", rom);
    else {
        memcpy(c->ram + 0x3FFE00, image, 0x170);
        uint32_t from = image[0x20] | image[0x21] << 8 | image[0x22] << 16 | (uint32_t) image[0x23] << 24;
        uint32_t to = image[0x28] | image[0x29] << 8 | image[0x2A] << 16 | (uint32_t) image[0x2B] << 24;
        uint32_t length = image[0x2C] | image[0x2D] << 8 | image[0x2E] << 16 | (uint32_t) image[0x2F] << 24;
        uint8_t *target = ram_at(c, to, 1);
        if (target && from + (uint64_t) length <= (uint64_t) size
                && (to & (RAM_SIZE - 1)) + (uint64_t) length <= RAM_SIZE)
            memcpy(target, image + from, length);
    }
    free(image);
    (*env)->ReleaseStringUTFChars(env, romPath, rom);
    if (result) return result;

    for (jsize i = 0, n = (*env)->GetArrayLength(env, filePaths); i < n && !result; i++) {
        jstring key = (*env)->GetObjectArrayElement(env, fileKeys, i);
        jstring path = (*env)->GetObjectArrayElement(env, filePaths, i);
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        uint8_t *data = slurp(p, &size);
        char what[512];
        snprintf(what, sizeof what, "Cannot read the mod file for %s", k);
        if (!data) result = error(env, what, p);
        free(data);
        (*env)->ReleaseStringUTFChars(env, key, k);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    if (result) return result;

    free(c->pokes);
    c->pokes = NULL;
    c->poke_count = 0;
    for (jsize i = 0, n = (*env)->GetArrayLength(env, cheatCodes); i < n; i++) {
        jstring code = (*env)->GetObjectArrayElement(env, cheatCodes, i);
        const char *text = (*env)->GetStringUTFChars(env, code, NULL);
        add_codes(c, text);
        (*env)->ReleaseStringUTFChars(env, code, text);
    }

    const char *save = (*env)->GetStringUTFChars(env, savePath, NULL);
    free(c->save);
    c->save = slurp(save, &c->save_size);
    (*env)->ReleaseStringUTFChars(env, savePath, save);
    if (!c->save || c->save_size < 4) {
        /* A first start formats a blank save, as a game does. */
        free(c->save);
        c->save = malloc(SAVE_SIZE);
        if (!c->save) return (*env)->NewStringUTF(env, "Out of memory");
        memset(c->save, 0xFF, SAVE_SIZE);
        c->save_size = SAVE_SIZE;
        c->save_dirty = 1;
    }
    c->rate = audioRate;
    c->music = !musicOff;
    return NULL;
}

JNIEXPORT jint JNICALL Java_io_selrilio_starforce_NativeCore_nRunFrame(JNIEnv *env, jclass cls,
        jlong handle, jint keys, jboolean touched, jint x, jint y, jintArray pixels,
        jshortArray audio, jbyteArray heights) {
    Core *c = core_of(handle);
    c->frame++;
    for (int i = 0; i < c->poke_count; i++)
        poke(c, c->pokes[i].address, c->pokes[i].value, c->pokes[i].width);
    /* Play time in frames, in the save's last four bytes. */
    if (c->save) {
        uint8_t *clock = c->save + c->save_size - 4;
        uint32_t played = (clock[0] | clock[1] << 8 | clock[2] << 16 | (uint32_t) clock[3] << 24) + 1;
        for (int i = 0; i < 4; i++) clock[i] = (uint8_t) (played >> (8 * i));
        c->save_dirty = 1;
    }

    if (pixels && (*env)->GetArrayLength(env, pixels) >= SCREEN_W * SCREEN_H * 2) {
        jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
        jbyte *h = heights && (*env)->GetArrayLength(env, heights) >= SCREEN_W * SCREEN_H * 2
                ? (*env)->GetByteArrayElements(env, heights, NULL) : NULL;
        for (int row = 0; row < SCREEN_H * 2; row++) {
            for (int col = 0; col < SCREEN_W; col++) {
                int i = row * SCREEN_W + col;
                uint32_t argb;
                if (row < SCREEN_H) {
                    /* Top: a gradient that scrolls with the frame count; one lit bar per held key. */
                    int bar = col / (SCREEN_W / 12);
                    int lit = row >= SCREEN_H - 16 && bar < 12 && (keys >> bar & 1);
                    argb = lit ? 0xFFFFFFFFu : 0xFF000000u | ((col + c->frame) & 0xFF) << 16
                            | (row * 255 / SCREEN_H) << 8 | 0x80;
                } else {
                    /* Bottom: a grid, and a cross where the stylus touches. */
                    int by = row - SCREEN_H;
                    int cross = touched && (col == x || by == y);
                    argb = cross ? 0xFFFFFF00u : (col % 16 == 0 || by % 16 == 0) ? 0xFF3050A0u : 0xFF101830u;
                }
                px[i] = (jint) argb;
                if (h) h[i] = (jbyte) (((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF)) / 48);
            }
        }
        if (h) (*env)->ReleaseByteArrayElements(env, heights, h, 0);
        (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    }

    /* One frame of stereo samples at the DS rate of 59.8261 frames a second. */
    int count = (int) ((int64_t) c->rate * 10000 / 598261);
    if (!audio) return count;
    jsize room = (*env)->GetArrayLength(env, audio) / 2;
    if (count > room) count = room;
    jshort *out = (*env)->GetShortArrayElements(env, audio, NULL);
    /* A square wave: a beep whose pitch follows the lowest held key, quiet music otherwise. */
    int key = 0;
    while (key < 12 && keys && !(keys >> key & 1)) key++;
    int hz = keys ? 440 + key * 40 : c->music ? 110 << (c->frame / 30 % 3) : 0;
    int level = keys ? 6000 : 1500;
    for (int i = 0; i < count; i++) {
        jshort s = 0;
        if (hz && c->rate > 0) {
            c->phase = (c->phase + (uint32_t) hz * 65536u / (uint32_t) c->rate) & 0xFFFF;
            s = (jshort) (c->phase < 0x8000 ? level : -level);
        }
        out[2 * i] = out[2 * i + 1] = s;
    }
    (*env)->ReleaseShortArrayElements(env, audio, out, 0);
    return count;
}

JNIEXPORT jbyteArray JNICALL Java_io_selrilio_starforce_NativeCore_nTakeDirtySave(JNIEnv *env,
        jclass cls, jlong handle) {
    Core *c = core_of(handle);
    if (!c->save_dirty) return NULL;
    c->save_dirty = 0;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) c->save_size);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) c->save_size, (const jbyte *) c->save);
    return out;
}

/* State: magic, frame, save size, then main RAM and the save. */
JNIEXPORT jbyteArray JNICALL Java_io_selrilio_starforce_NativeCore_nSaveState(JNIEnv *env,
        jclass cls, jlong handle) {
    Core *c = core_of(handle);
    uint32_t head[3] = {STATE_MAGIC, c->frame, (uint32_t) c->save_size};
    jsize size = (jsize) (sizeof head + RAM_SIZE + c->save_size);
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (!out) return NULL;
    (*env)->SetByteArrayRegion(env, out, 0, sizeof head, (const jbyte *) head);
    (*env)->SetByteArrayRegion(env, out, sizeof head, RAM_SIZE, (const jbyte *) c->ram);
    (*env)->SetByteArrayRegion(env, out, sizeof head + RAM_SIZE, (jsize) c->save_size,
            (const jbyte *) c->save);
    return out;
}

JNIEXPORT jboolean JNICALL Java_io_selrilio_starforce_NativeCore_nLoadState(JNIEnv *env,
        jclass cls, jlong handle, jbyteArray state) {
    Core *c = core_of(handle);
    uint32_t head[3];
    jsize size = state ? (*env)->GetArrayLength(env, state) : 0;
    if (size < (jsize) sizeof head) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, state, 0, sizeof head, (jbyte *) head);
    if (head[0] != STATE_MAGIC || head[2] == 0 || head[2] > 0x1000000u
            || (uint64_t) size != sizeof head + RAM_SIZE + (uint64_t) head[2])
        return JNI_FALSE;
    uint8_t *save = malloc(head[2]);
    if (!save) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, state, sizeof head, RAM_SIZE, (jbyte *) c->ram);
    (*env)->GetByteArrayRegion(env, state, sizeof head + RAM_SIZE, (jsize) head[2], (jbyte *) save);
    free(c->save);
    c->save = save;
    c->save_size = head[2];
    c->save_dirty = 1;
    c->frame = head[1];
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_io_selrilio_starforce_NativeCore_nRead32(JNIEnv *env, jclass cls,
        jlong handle, jint address) {
    uint8_t *p = ram_at(core_of(handle), (uint32_t) address, 4);
    return p ? (jint) (p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24) : 0;
}

JNIEXPORT void JNICALL Java_io_selrilio_starforce_NativeCore_nWrite32(JNIEnv *env, jclass cls,
        jlong handle, jint address, jint value) {
    poke(core_of(handle), (uint32_t) address, (uint32_t) value, 4);
}
