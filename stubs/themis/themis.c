/* Stand-in for the crash-reporting native library (libthemis-*.so): the JNI functions com.tds.themis.Themis declares. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char key[128], channel[128], player[128], fields[1024], messages[1024], events[512], unity[512], crash[512];
static int debug, scene;

/* Keeps s in buf: replaces it, or appends it after sep when sep is given. A line to stderr while debug is on. */
static void put(char *buf, size_t size, const char *sep, const char *s) {
    size_t len = sep ? strlen(buf) : 0;
    snprintf(buf + len, size - len, "%s%s", len ? sep : "", s);
    if (debug) fprintf(stderr, "themis stand-in: %s\n", s);
}

/* The Java string as C text in out; null gives "null". */
static const char *str(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, size, "%s", c ? c : "null");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return out;
}

/* The plain C functions that get_proc_* hand out; the JNI functions call them too. */
static void enable_debug_mode(int on) { debug = on; }
static void set_game_scene(int s) {
    scene = s;
    if (debug) fprintf(stderr, "themis stand-in: scene %d\n", s);
}
static void event_tracking(const char *e) { put(events, sizeof events, ",", e); }
static void set_game_player_name(const char *n) { put(player, sizeof player, NULL, n); }
static void add_custom_field(const char *k, const char *v) {
    char kv[512];
    snprintf(kv, sizeof kv, "%s=%s", k, v);
    put(fields, sizeof fields, ",", kv);
}
static void unity_report_exception(const char *type, const char *name, const char *reason, int level, int native_stack) {
    char all[512];
    snprintf(all, sizeof all, "%s|%s|%s|%d|%d", type, name, reason, level, native_stack);
    put(unity, sizeof unity, NULL, all);
}
static void report_custom_message(const char *m) { put(messages, sizeof messages, ",", m); }

#define S(x) str(env, x, x##_, sizeof x##_)
#define JNI(name) JNIEXPORT void JNICALL Java_com_tds_themis_Themis_##name

JNI(handleException)(JNIEnv *env, jobject thiz, jobject thread, jthrowable e) {
    char name_[128], text_[384], all[512];
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jstring name = (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thread), "getName", "()Ljava/lang/String;"));
    jstring text = (*env)->CallObjectMethod(env, e,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "toString", "()Ljava/lang/String;"));
    snprintf(all, sizeof all, "%s: %s", S(name), S(text));
    put(crash, sizeof crash, NULL, all);
    (*env)->CallStaticIntMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onJavaCrash", "()I"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}
JNI(addCustomField)(JNIEnv *env, jclass c, jstring k, jstring v) {
    char k_[256], v_[256];
    add_custom_field(S(k), S(v));
}
JNI(ReportCustomMessage)(JNIEnv *env, jclass c, jstring m) {
    char m_[512];
    report_custom_message(S(m));
}
JNI(InitThemis)(JNIEnv *env, jclass c, jstring k, jint mode, jstring ch) {
    char k_[128], ch_[128];
    enable_debug_mode(mode != 0);
    put(key, sizeof key, NULL, S(k));
    put(channel, sizeof channel, NULL, S(ch));
}
JNI(InitThemisByKey)(JNIEnv *env, jclass c, jstring k) {
    char k_[128];
    put(key, sizeof key, NULL, S(k));
}
JNI(EventTracking)(JNIEnv *env, jclass c, jstring e) {
    char e_[256];
    event_tracking(S(e));
}
JNI(setGamePlayerName)(JNIEnv *env, jclass c, jstring n) {
    char n_[128];
    set_game_player_name(S(n));
}
JNI(EnableDebugMode)(JNIEnv *env, jclass c, jboolean on) { enable_debug_mode(on); }
JNI(setGameScene)(JNIEnv *env, jclass c, jint s) { set_game_scene(s); }
JNI(TMInit)(JNIEnv *env, jclass c, jlong map) {
    if (debug) fprintf(stderr, "themis stand-in: TMInit %lld\n", (long long) map);
}
JNI(TMCR)(JNIEnv *env, jclass c, jstring id, jobject onOff) {
    char id_[128];
    if (debug) fprintf(stderr, "themis stand-in: TMCR %s %s\n", S(id), onOff ? "set" : "null");
}
JNI(UnityReportException)(JNIEnv *env, jclass c, jstring type, jstring name, jstring reason, jint level, jboolean nat) {
    char type_[128], name_[128], reason_[256];
    unity_report_exception(S(type), S(name), S(reason), level, nat);
}

#define PROC(name, fn) \
    JNIEXPORT jlong JNICALL Java_com_tds_themis_Themis_get_1proc_1##name(JNIEnv *env, jclass c) { return (jlong) (size_t) fn; }
PROC(EnableDebugMode, enable_debug_mode)
PROC(setGameScene, set_game_scene)
PROC(EventTracking, event_tracking)
PROC(setGamePlayerName, set_game_player_name)
PROC(addCustomField, add_custom_field)
PROC(UnityReportException, unity_report_exception)
PROC(ReportCustomMessage, report_custom_message)

/* For the tests only (a native of com.tds.themis.ThemisTest): what the stand-in keeps, as one line. */
JNIEXPORT jstring JNICALL Java_com_tds_themis_ThemisTest_kept(JNIEnv *env, jclass c) {
    char all[4096];
    snprintf(all, sizeof all, "key=%s;channel=%s;debug=%d;player=%s;scene=%d;fields=%s;messages=%s;events=%s;unity=%s;crash=%s",
            key, channel, debug, player, scene, fields, messages, events, unity, crash);
    return (*env)->NewStringUTF(env, all);
}
