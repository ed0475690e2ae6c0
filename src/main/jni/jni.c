/* The JNI face of the engine: AnimationThread's native methods and the fromJNI callbacks. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "bg.h"

#define FN(name) Java_com_bradelia_backgammonii_AnimationThread_##name

static pthread_mutex_t lock;
static pthread_once_t lockOnce = PTHREAD_ONCE_INIT;
static JNIEnv *env;          /* valid during a call on the animation thread */
static jobject thiz;
static jintArray frame;
static char *strings[S_COUNT];
static char serverPath[512], sessionPath[512];
static int fonts[3] = { -1, -1, -1 }, fontHeights[3];
static jmethodID textWidth, drawText;   /* called for every text of every frame */

typedef struct { int font, x, y, l, t, r, b; uint32_t rgb; char s[160]; } Text;
static Text texts[160];
static int ntexts;

/* Integer parameters, as AnimationThread's EJniInteger constants number them. */
enum { P_LEGAL_MOVES = 0, P_START_NEW_GAME = 2, P_PLAYING_DOUBLES = 3, P_DISPLAYING_SCORE = 4,
       P_CURRENT_OWNER_COLOUR = 5, P_OPPOSITION_INDEX = 6 };

static const int bitmapsUsed[] = { 1, 2, 5, 6, 9, 10, 19, 20, 21, 25, 26, 27, 34, 35, 38, 39, 44, 45, 52, 53,
                                   60, 61, 62, 63, 64, 65, 90, 91, 92, 93, 94, 95 };

static void make_lock(void)
{
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);   /* bitmaps come back in from inside JNIConstruct */
    pthread_mutex_init(&lock, &a);
}

static void lock_state(void)
{
    pthread_once(&lockOnce, make_lock);
    pthread_mutex_lock(&lock);
}

static void enter(JNIEnv *e, jobject o, jintArray pixels)
{
    lock_state();
    env = e; thiz = o; frame = pixels;
}

static void leave(void)
{
    pthread_mutex_unlock(&lock);
}

static jmethodID method(const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

/* UTF-8 (as JNI gives it) to a new Java char array. */
static jcharArray chars(const char *s, int *len)
{
    jchar buf[512];
    int n = 0;
    const unsigned char *u = (const unsigned char *)s;
    jcharArray a;
    while (*u && n < 512) {
        if (*u < 0x80) buf[n++] = *u++;
        else if ((*u & 0xE0) == 0xC0 && u[1]) { buf[n++] = ((u[0] & 0x1F) << 6) | (u[1] & 0x3F); u += 2; }
        else if ((*u & 0xF0) == 0xE0 && u[1] && u[2]) { buf[n++] = ((u[0] & 0x0F) << 12) | ((u[1] & 0x3F) << 6) | (u[2] & 0x3F); u += 3; }
        else u++;
    }
    a = (*env)->NewCharArray(env, n);
    (*env)->SetCharArrayRegion(env, a, 0, n, buf);
    *len = n;
    return a;
}

const char *str(int id)
{
    return id >= 0 && id < S_COUNT && strings[id] ? strings[id] : "";
}

/* Fills %1$s .. %4$s (or $d) with the given texts. */
void fmt(char *out, int size, const char *tmpl, const char *a1, const char *a2, const char *a3, const char *a4)
{
    const char *args[4] = { a1, a2, a3, a4 };
    int n = 0;
    while (*tmpl && n < size - 1) {
        if (tmpl[0] == '%' && tmpl[1] >= '1' && tmpl[1] <= '4' && tmpl[2] == '$' && (tmpl[3] == 's' || tmpl[3] == 'd')) {
            const char *a = args[tmpl[1] - '1'];
            while (a && *a && n < size - 1) out[n++] = *a++;
            tmpl += 4;
        } else out[n++] = *tmpl++;
    }
    out[n] = 0;
}

void ui_text(int font, const char *s, int x, int y, uint32_t rgb, int l, int t, int r, int b)
{
    Text *tx;
    if (ntexts >= (int)(sizeof texts / sizeof texts[0])) return;
    tx = &texts[ntexts++];
    tx->font = fonts[font]; tx->x = x; tx->y = y; tx->rgb = rgb;
    tx->l = l; tx->t = t; tx->r = r; tx->b = b;
    snprintf(tx->s, sizeof tx->s, "%s", s);
}

int ui_text_width(int font, const char *s)
{
    int len, w;
    jcharArray a;
    if (fonts[font] < 0) return 0;
    a = chars(s, &len);
    w = (*env)->CallIntMethod(env, thiz, textWidth, fonts[font], a, len);
    (*env)->DeleteLocalRef(env, a);
    return w;
}

int ui_font_height(int font)
{
    return fontHeights[font];
}

/* Hands the frame to Java, which draws the queued texts into it; readBack takes the result back. */
void ui_flush(uint32_t *fb, int w, int h, int readBack)
{
    int i;
    if (!frame || (*env)->GetArrayLength(env, frame) != w * h) { ntexts = 0; return; }
    (*env)->SetIntArrayRegion(env, frame, 0, w * h, (const jint *)fb);
    for (i = 0; i < ntexts; i++) {
        Text *t = &texts[i];
        jint p[10];
        int len;
        jcharArray a;
        jintArray pa;
        if (t->l < 0) t->l = 0;
        if (t->t < 0) t->t = 0;
        if (t->r > w) t->r = w;
        if (t->b > h) t->b = h;
        if (t->font < 0 || t->l >= t->r || t->t >= t->b) continue;
        a = chars(t->s, &len);
        p[0] = t->font; p[1] = len;
        p[2] = ((t->rgb >> 16) & 0xFF) | (t->rgb & 0xFF00) | ((t->rgb & 0xFF) << 16);
        p[3] = 0; p[4] = t->x; p[5] = t->y; p[6] = t->l; p[7] = t->t; p[8] = t->r; p[9] = t->b;
        pa = (*env)->NewIntArray(env, 10);
        (*env)->SetIntArrayRegion(env, pa, 0, 10, p);
        (*env)->CallVoidMethod(env, thiz, drawText, a, pa);
        (*env)->DeleteLocalRef(env, a);
        (*env)->DeleteLocalRef(env, pa);
    }
    ntexts = 0;
    if (readBack) (*env)->GetIntArrayRegion(env, frame, 0, w * h, (jint *)fb);
}

void ui_dialog(int which, int value, const char *text)
{
    if (text) {
        int len;
        jcharArray a = chars(text, &len);
        (*env)->CallVoidMethod(env, thiz, method("fromJNIDialogMessage", "([CI)V"), a, len);
        (*env)->DeleteLocalRef(env, a);
    }
    (*env)->CallVoidMethod(env, thiz, method("fromJNIDisplayDialog", "(II)V"), which, value);
}

void ui_market(int index)
{
    (*env)->CallVoidMethod(env, thiz, method("fromJNIDisplayMarketPlace", "(I)V"), index);
}

static void load_fonts(int base)
{
    static const int div[3] = { 9, 20, 26 };
    int i;
    for (i = 0; i < 3; i++) {
        if (fonts[i] >= 0) (*env)->CallVoidMethod(env, thiz, method("fromJNIDeleteFont", "(I)V"), fonts[i]);
        fonts[i] = (*env)->CallIntMethod(env, thiz, method("fromJNILoadFont", "(III)I"), base / div[i], 1, 0);
        fontHeights[i] = fonts[i] < 0 ? 0 : (*env)->CallIntMethod(env, thiz, method("fromJNIFontHeight", "(I)I"), fonts[i]);
    }
}

static void free_strings(void)
{
    int i;
    for (i = 0; i < S_COUNT; i++) { free(strings[i]); strings[i] = 0; }
}

static void copy_path(JNIEnv *e, jstring s, char *out, int size)
{
    const char *c = (*e)->GetStringUTFChars(e, s, 0);
    snprintf(out, size, "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
}

JNIEXPORT void JNICALL FN(JNIConstruct)(JNIEnv *e, jobject o, jstring server, jstring session)
{
    jmethodID load, loadBitmap;
    int i;
    enter(e, o, 0);
    screen_free();
    free_strings();
    memset(&E, 0, sizeof E);
    ntexts = 0;
    fonts[0] = fonts[1] = fonts[2] = -1;
    copy_path(e, server, serverPath, sizeof serverPath);
    copy_path(e, session, sessionPath, sizeof sessionPath);
    textWidth = method("fromJNITextWidth", "(I[CI)I");
    drawText = method("fromJNIDrawText", "([C[I)V");
    load = method("fromJNILoadString", "(I)Ljava/lang/String;");
    for (i = 0; i < S_COUNT; i++) {
        jstring s = (*env)->CallObjectMethod(env, thiz, load, i);
        if (s) {
            const char *c = (*env)->GetStringUTFChars(env, s, 0);
            strings[i] = strdup(c);
            (*env)->ReleaseStringUTFChars(env, s, c);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    loadBitmap = method("fromJNILoadBitmap", "(I)V");
    for (i = 0; i < (int)(sizeof bitmapsUsed / sizeof bitmapsUsed[0]); i++)
        (*env)->CallVoidMethod(env, thiz, loadBitmap, bitmapsUsed[i]);
    load_fonts(480);
    game_init();
    game_load(serverPath, sessionPath);
    E.rng = (uint32_t)time(0) ^ (uint32_t)clock() ^ 0x5bd1e995u;
    leave();
}

JNIEXPORT void JNICALL FN(JNIDestroy)(JNIEnv *e, jobject o)
{
    enter(e, o, 0);
    game_save(serverPath, sessionPath);
    screen_free();
    free_strings();
    leave();
}

JNIEXPORT void JNICALL FN(JNIViewResize)(JNIEnv *e, jobject o, jintArray pixels, jint w, jint h)
{
    enter(e, o, pixels);
    screen_resize(w, h);
    load_fonts(w < h ? w : h);
    screen_draw();
    E.dirty = 0;
    leave();
}

JNIEXPORT void JNICALL FN(JNITimeElapsed)(JNIEnv *e, jobject o, jintArray pixels, jint ms)
{
    enter(e, o, pixels);
    game_tick(ms);
    leave();
}

JNIEXPORT void JNICALL FN(JNIRunActiveObjects)(JNIEnv *e, jobject o, jintArray pixels)
{
    enter(e, o, pixels);
    if (pixels && E.dirty) {
        E.dirty = 0;
        screen_draw();
    }
    leave();
}

JNIEXPORT void JNICALL FN(JNIKeyPress)(JNIEnv *e, jobject o, jintArray pixels, jint type, jint key)
{
    enter(e, o, pixels);
    game_key(type, key);
    leave();
}

JNIEXPORT void JNICALL FN(JNIPointerEvent)(JNIEnv *e, jobject o, jintArray pixels, jint type, jint x, jint y)
{
    enter(e, o, pixels);
    game_pointer(type, x, y);
    leave();
}

JNIEXPORT void JNICALL FN(JNIAppCommand)(JNIEnv *e, jobject o, jintArray pixels, jint cmd)
{
    enter(e, o, pixels);
    game_command(cmd);
    leave();
}

/* The calls below come from the UI thread: they touch only the state, under the lock. */

JNIEXPORT jint JNICALL FN(JNIGetCurrentDisplayType)(JNIEnv *e, jobject o)
{
    int v;
    lock_state();
    v = E.display;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL FN(JNIGetIntegerParam)(JNIEnv *e, jobject o, jint which)
{
    int v = 0;
    lock_state();
    switch (which) {
    case P_LEGAL_MOVES: v = E.showLegal; break;
    case P_START_NEW_GAME: v = E.nextDoubling; break;
    case P_PLAYING_DOUBLES: v = E.g.doubling; break;
    case P_DISPLAYING_SCORE: v = E.scoreShowing; break;
    case P_CURRENT_OWNER_COLOUR: v = E.ownerSide; break;
    case P_OPPOSITION_INDEX: v = E.opponent >= 1 && E.opponent <= 7 ? E.opponent - 1 : 0; break;
    }
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT void JNICALL FN(JNISetIntegerParam)(JNIEnv *e, jobject o, jint which, jint value)
{
    lock_state();
    if (which == P_LEGAL_MOVES) E.showLegal = value != 0;
    if (which == P_START_NEW_GAME) E.nextDoubling = value != 0;
    E.dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(JNISetIntegerParam2)(JNIEnv *e, jobject o, jint which, jint a, jint b)
{
    lock_state();
    if (which == P_START_NEW_GAME && (a == 0 || a == 1) && b >= 1 && b <= 7) { E.nextTeam = a; E.nextOpp = b; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL FN(JNIGetStringParam)(JNIEnv *e, jobject o, jint which)
{
    jstring s;
    lock_state();
    s = (*e)->NewStringUTF(e, which >= 0 && which < 8 ? E.names[which] : "");
    pthread_mutex_unlock(&lock);
    return s;
}

/* Drops a character that a cut at the buffer's end left incomplete. */
static void cut_utf8(char *s)
{
    int n = strlen(s), i = n;
    while (i > 0 && (s[i - 1] & 0xC0) == 0x80) i--;
    if (i > 0 && (unsigned char)s[i - 1] >= 0xC0 && n - (i - 1) < ((unsigned char)s[i - 1] >= 0xE0 ? 3 : 2)) s[i - 1] = 0;
}

JNIEXPORT void JNICALL FN(JNISetStringParam)(JNIEnv *e, jobject o, jint which, jstring value)
{
    const char *c;
    if (which < 0 || which >= 8 || !value) return;
    c = (*e)->GetStringUTFChars(e, value, 0);
    lock_state();
    snprintf(E.names[which], sizeof E.names[which], "%s", c);
    cut_utf8(E.names[which]);
    E.dirty = 1;
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, value, c);
}

JNIEXPORT void JNICALL FN(JNISetBitmapInfo)(JNIEnv *e, jobject o, jint which, jintArray pixels, jint w, jint h)
{
    jint *p;
    if (!pixels || w <= 0 || h <= 0) return;
    p = malloc(sizeof(jint) * w * h);
    (*e)->GetIntArrayRegion(e, pixels, 0, w * h, p);
    lock_state();
    screen_set_bitmap(which, p, w, h);
    pthread_mutex_unlock(&lock);
    free(p);
}
