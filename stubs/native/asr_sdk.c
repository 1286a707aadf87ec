/*
 * Stand-in for the SDK's native engine (libasr-sdk.so): every native of JNI.java that the Java
 * code calls, written from its callers, recognising with Debian's pocketsphinx.
 *
 * A model is <root>/model/asr/<lang>/config, a pocketsphinx argument file. Results are the JSON
 * that JNIImpl, Offline, AsrAuth and Asr read.
 *
 * Flags the decoder cannot honour are accepted and have no effect: hotwords_weight,
 * enable_punctuation_prediction, enable_inverse_text_normalization, max_sentence_silence, useLm
 * and sampleRate (the model's own rate, 16 kHz, is used). A hotwords id is checked against the
 * ids initHotwords gave, but the words do not bias the search.
 *
 * The licence checks always refuse: offlineAuth, onlineCheck and initModel in "offline_file"
 * mode. initModel, initSession and resetSession take the code that the SDK's own cache hands
 * them.
 *
 * The same recogniser serves the cloud stand-in (stubs/server) through Recognition's natives.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <pocketsphinx.h>

#define MAX_MODELS 16
#define MAX_HOTWORDS 64
#define OUT_SIZE 65536

typedef struct {
    cmd_ln_t *config;
    ps_decoder_t *ps;
    int in_utt;
} rec_t;

typedef struct {
    char lang[64];
    rec_t rec;
    int enable_partial;
    int enable_words;
    int index;
    char uuid[40];
} model_t;

static model_t models[MAX_MODELS];
static char hotwords[MAX_HOTWORDS][32];
static int hotwords_count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- the recogniser, shared with the cloud stand-in ---- */

static int rec_open(rec_t *rec, const char *config_path) {
    struct stat st;
    memset(rec, 0, sizeof(*rec));
    if (stat(config_path, &st) != 0) return -1;
    rec->config = cmd_ln_parse_file_r(NULL, ps_args(), config_path, TRUE);
    return rec->config ? 0 : -1;
}

static int rec_start(rec_t *rec) {
    if (!rec->ps) rec->ps = ps_init(rec->config);
    if (!rec->ps) return -1;
    if (rec->in_utt) ps_end_utt(rec->ps);
    rec->in_utt = ps_start_utt(rec->ps) == 0;
    return rec->in_utt ? 0 : -1;
}

/* Decodes little-endian 16-bit PCM and returns the hypothesis so far ("" when none). */
static const char *rec_process(rec_t *rec, const jbyte *data, int len) {
    if (len >= 2) ps_process_raw(rec->ps, (const int16 *) data, (size_t) (len / 2), FALSE, FALSE);
    const char *hyp = ps_get_hyp(rec->ps, NULL);
    return hyp ? hyp : "";
}

static const char *rec_finish(rec_t *rec) {
    ps_end_utt(rec->ps);
    rec->in_utt = 0;
    const char *hyp = ps_get_hyp(rec->ps, NULL);
    return hyp ? hyp : "";
}

static void rec_close(rec_t *rec) {
    if (rec->ps) ps_free(rec->ps);
    if (rec->config) cmd_ln_free_r(rec->config);
    memset(rec, 0, sizeof(*rec));
}

/* ---- helpers ---- */

static void json_text(char *out, size_t size, const char *text) {
    size_t n = strlen(out);
    for (; *text && n + 3 < size; text++) {
        if (*text == '"' || *text == '\\') out[n++] = '\\';
        out[n++] = *text;
    }
    out[n] = 0;
}

static void append(char *out, size_t size, const char *text) {
    strncat(out, text, size - strlen(out) - 1);
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s && c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static model_t *find_model(const char *lang) {
    for (int i = 0; i < MAX_MODELS; i++) {
        if (models[i].rec.config && strcmp(models[i].lang, lang) == 0) return &models[i];
    }
    return NULL;
}

static void free_model(model_t *m) {
    rec_close(&m->rec);
    memset(m, 0, sizeof(*m));
}

static void sb_append(JNIEnv *env, jobject builder, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, builder);
    jmethodID m = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    (*env)->CallObjectMethod(env, builder, m, str(env, text));
}

static void new_uuid(char *out) {
    static unsigned long long counter;
    if (!counter) srand((unsigned) time(NULL) ^ (unsigned) getpid());
    unsigned long long a = ((unsigned long long) rand() << 32) ^ (unsigned long long) rand() ^ ++counter;
    unsigned long long b = ((unsigned long long) rand() << 32) ^ (unsigned long long) rand();
    snprintf(out, 40, "%08llx-%04llx-%04llx-%04llx-%012llx", a >> 32, (a >> 16) & 0xffff, a & 0xffff,
             b >> 48, b & 0xffffffffffffULL);
}

/* Settings.Secure.ANDROID_ID of the device, "" when it has none. */
static void android_id(JNIEnv *env, jobject context, char *out, size_t size) {
    out[0] = 0;
    jmethodID getResolver = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getContentResolver", "()Landroid/content/ContentResolver;");
    jobject resolver = (*env)->CallObjectMethod(env, context, getResolver);
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jstring id = (*env)->CallStaticObjectMethod(env, secure, getString, resolver, str(env, "android_id"));
    if (id) {
        const char *c = chars(env, id);
        snprintf(out, size, "%s", c);
        release(env, id, c);
    }
}

/* FNV-1a over the device id and model name. */
static unsigned long long device_hash(JNIEnv *env, jobject context, unsigned long long seed) {
    char id[256], model[128] = "";
    android_id(env, context, id, sizeof(id));
    jclass build = (*env)->FindClass(env, "android/os/Build");
    jstring m = (*env)->GetStaticObjectField(env, build,
            (*env)->GetStaticFieldID(env, build, "MODEL", "Ljava/lang/String;"));
    if (m) {
        const char *c = chars(env, m);
        snprintf(model, sizeof(model), "%s", c);
        release(env, m, c);
    }
    unsigned long long h = 1469598103934665603ULL ^ seed;
    for (const char *p = id; *p; p++) h = (h ^ (unsigned char) *p) * 1099511628211ULL;
    for (const char *p = model; *p; p++) h = (h ^ (unsigned char) *p) * 1099511628211ULL;
    return h;
}

#define FN(name) Java_com_platform_asr_1sdk_JNI_##name

/* ---- JNI.java ---- */

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jclass cls) {
    return str(env, "1.0.2.0-pocketsphinx");
}

JNIEXPORT jstring JNICALL FN(initModel)(JNIEnv *env, jclass cls, jobject context, jstring root,
        jstring userId, jstring authCode, jstring langType, jstring isOnline, jobject useLmOutput) {
    const char *r = chars(env, root), *code = chars(env, authCode), *lang = chars(env, langType),
            *mode = chars(env, isOnline);
    char out[512], path[1024];
    pthread_mutex_lock(&lock);
    if (mode && strcmp(mode, "offline_file") == 0) {
        snprintf(out, sizeof(out), "{\"error_code\":-40002,\"message\":\"licence file check failed\"}");
    } else if (!code || !*code) {
        snprintf(out, sizeof(out), "{\"error_code\":-40002,\"message\":\"no authorization code\"}");
    } else {
        model_t *m = find_model(lang);
        if (m) free_model(m);
        for (int i = 0; i < MAX_MODELS && !m; i++) if (!models[i].rec.config) m = &models[i];
        snprintf(path, sizeof(path), "%s/model/asr/%s/config", r, lang);
        if (!m || rec_open(&m->rec, path) != 0) {
            snprintf(out, sizeof(out), "{\"error_code\":-1,\"message\":\"model not found\"}");
        } else {
            snprintf(m->lang, sizeof(m->lang), "%s", lang);
            if (cmd_ln_str_r(m->rec.config, "-lm") != NULL) sb_append(env, useLmOutput, "1");
            snprintf(out, sizeof(out), "{\"error_code\":0,\"message\":\"success\"}");
        }
    }
    pthread_mutex_unlock(&lock);
    release(env, root, r); release(env, authCode, code); release(env, langType, lang);
    release(env, isOnline, mode);
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(initSession)(JNIEnv *env, jclass cls, jstring langType, jint sampleRate,
        jstring authCode, jstring isOnline, jobject context) {
    const char *lang = chars(env, langType);
    int code = -1;
    pthread_mutex_lock(&lock);
    model_t *m = find_model(lang);
    if (m) {
        if (!m->rec.ps) m->rec.ps = ps_init(m->rec.config);
        code = m->rec.ps ? 0 : -2;
    }
    pthread_mutex_unlock(&lock);
    release(env, langType, lang);
    char out[64];
    snprintf(out, sizeof(out), "{\"error_code\":%d}", code);
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(resetSession)(JNIEnv *env, jclass cls, jstring langType, jstring hotwordsId,
        jfloat hotwordsWeight, jboolean enablePartialResult, jboolean enablePunctuationPrediction,
        jboolean enableInverseTextNormalization, jboolean enableWords, jint maxSentenceSilence,
        jint sampleRate, jboolean useLm, jobject context, jstring cacheAuthCode, jboolean onlineAuth) {
    const char *lang = chars(env, langType), *hw = chars(env, hotwordsId), *code = chars(env, cacheAuthCode);
    int result = 0;
    pthread_mutex_lock(&lock);
    model_t *m = find_model(lang);
    if (hw && *hw) {
        result = -1;
        for (int i = 0; i < hotwords_count; i++) if (strcmp(hotwords[i], hw) == 0) result = 0;
    }
    if (result == 0 && (!code || !*code)) result = -40002;
    if (result == 0 && (!m || rec_start(&m->rec) != 0)) result = -2;
    if (result == 0) {
        m->enable_partial = enablePartialResult;
        m->enable_words = enableWords;
        m->index = 0;
        new_uuid(m->uuid);
    }
    pthread_mutex_unlock(&lock);
    release(env, langType, lang); release(env, hotwordsId, hw); release(env, cacheAuthCode, code);
    char out[64];
    snprintf(out, sizeof(out), "{\"error_code\":%d}", result);
    return str(env, out);
}

JNIEXPORT jboolean JNICALL FN(initHotwords)(JNIEnv *env, jclass cls, jstring folder, jstring lang,
        jobject idOut, jobject errOut, jint sampleRate) {
    /* Asr hands the id builder in the third place and the error builder in the fourth. */
    const char *dir = chars(env, folder);
    struct stat st;
    jboolean ok = JNI_FALSE;
    char text[1200];
    pthread_mutex_lock(&lock);
    if (!dir || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        snprintf(text, sizeof(text), "hotwords folder not found: %s", dir ? dir : "null");
    } else if (hotwords_count >= MAX_HOTWORDS) {
        snprintf(text, sizeof(text), "too many hotwords lists");
    } else {
        snprintf(hotwords[hotwords_count], sizeof(hotwords[0]), "hotwords-%d", hotwords_count + 1);
        snprintf(text, sizeof(text), "%s", hotwords[hotwords_count++]);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    sb_append(env, ok ? idOut : errOut, text);
    release(env, folder, dir);
    return ok;
}

JNIEXPORT jstring JNICALL FN(feed)(JNIEnv *env, jclass cls, jbyteArray data, jint dataLen, jstring langType,
        jboolean isLast, jint sampleRate) {
    static char out[OUT_SIZE];
    const char *lang = chars(env, langType);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jstring ret;
    pthread_mutex_lock(&lock);
    model_t *m = find_model(lang);
    out[0] = 0;
    if (!m || !m->rec.in_utt) {
        snprintf(out, sizeof(out), "{\"error_code\":-3,\"message\":\"no session\"}");
    } else {
        const char *hyp = rec_process(&m->rec, bytes, dataLen);
        if (!isLast) {
            if (m->enable_partial && *hyp) {
                snprintf(out, sizeof(out), "{\"error_code\":0,\"uuid\":\"%s\",\"index\":%d,\"final\":false,"
                         "\"result\":\"\",\"partial_result\":\"", m->uuid, m->index);
                json_text(out, sizeof(out), hyp);
                append(out, sizeof(out), "\"}");
            }
        } else {
            hyp = rec_finish(&m->rec);
            snprintf(out, sizeof(out), "{\"error_code\":0,\"uuid\":\"%s\",\"index\":%d,\"final\":true,"
                     "\"partial_result\":\"\",\"last_packet\":true,\"result\":\"", m->uuid, m->index);
            json_text(out, sizeof(out), hyp);
            append(out, sizeof(out), "\"");
            if (m->enable_words) {
                append(out, sizeof(out), ",\"words\":[");
                int first = 1;
                for (ps_seg_t *seg = ps_seg_iter(m->rec.ps); seg; seg = ps_seg_next(seg)) {
                    const char *w = ps_seg_word(seg);
                    int sf, ef;
                    char item[256];
                    if (w[0] == '<' || w[0] == '[') continue;
                    ps_seg_frames(seg, &sf, &ef);
                    snprintf(item, sizeof(item), "%s{\"start_time\":%d,\"end_time\":%d,\"word\":\"",
                             first ? "" : ",", sf * 10, ef * 10);
                    append(out, sizeof(out), item);
                    json_text(out, sizeof(out), w);
                    append(out, sizeof(out), "\"}");
                    first = 0;
                }
                append(out, sizeof(out), "]");
            }
            append(out, sizeof(out), "}");
            m->index++;
        }
    }
    ret = str(env, out);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    release(env, langType, lang);
    return ret;
}

JNIEXPORT jstring JNICALL FN(releaseSession)(JNIEnv *env, jclass cls, jstring langType, jint sampleRate) {
    const char *lang = chars(env, langType);
    pthread_mutex_lock(&lock);
    model_t *m = find_model(lang);
    if (m && m->rec.ps) {
        ps_free(m->rec.ps);
        m->rec.ps = NULL;
        m->rec.in_utt = 0;
    }
    pthread_mutex_unlock(&lock);
    release(env, langType, lang);
    return str(env, "{\"error_code\":0}");
}

JNIEXPORT jstring JNICALL FN(releaseModel)(JNIEnv *env, jclass cls, jstring langType, jint sampleRate) {
    const char *lang = chars(env, langType);
    pthread_mutex_lock(&lock);
    model_t *m = find_model(lang);
    if (m) free_model(m);
    pthread_mutex_unlock(&lock);
    release(env, langType, lang);
    return str(env, "{\"error_code\":0}");
}

JNIEXPORT void JNICALL FN(finish)(JNIEnv *env, jclass cls, jobject context, jstring langType, jint sampleRate) {
    FN(releaseModel)(env, cls, langType, sampleRate);
}

JNIEXPORT void JNICALL FN(releaseAll)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_MODELS; i++) if (models[i].rec.config) free_model(&models[i]);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(finishAll)(JNIEnv *env, jclass cls) {
    FN(releaseAll)(env, cls);
}

JNIEXPORT jstring JNICALL FN(getAndroidId)(JNIEnv *env, jclass cls, jobject context) {
    char id[256];
    android_id(env, context, id, sizeof(id));
    return str(env, id);
}

JNIEXPORT jstring JNICALL FN(getMachineCode)(JNIEnv *env, jclass cls, jobject context) {
    char out[40];
    snprintf(out, sizeof(out), "%016llx%016llx", device_hash(env, context, 0), device_hash(env, context, 1));
    return str(env, out);
}

JNIEXPORT jstring JNICALL FN(getSixDigitCode)(JNIEnv *env, jclass cls, jobject context) {
    char out[8];
    snprintf(out, sizeof(out), "%06llu", device_hash(env, context, 0) % 1000000ULL);
    return str(env, out);
}

/* The activation request's machine information, hex-encoded for the JSON body. */
JNIEXPORT jstring JNICALL FN(onlineAuth)(JNIEnv *env, jclass cls, jstring sdkToken) {
    const char *in = chars(env, sdkToken);
    size_t n = in ? strlen(in) : 0;
    char *hex = malloc(2 * n + 64);
    strcpy(hex, "{\"encode_machine_info\":\"");
    for (size_t i = 0; i < n; i++) sprintf(hex + strlen(hex), "%02x", (unsigned char) in[i]);
    strcat(hex, "\"}");
    jstring ret = str(env, hex);
    free(hex);
    release(env, sdkToken, in);
    return ret;
}

/* Licence checks: always refused. */
JNIEXPORT jstring JNICALL FN(onlineCheck)(JNIEnv *env, jclass cls, jobject context, jstring code) {
    return str(env, "{\"error_code\":-40002,\"message\":\"Authorization check refused\"}");
}

JNIEXPORT jstring JNICALL FN(offlineAuth)(JNIEnv *env, jclass cls, jobject context, jstring filePath) {
    return str(env, "{\"error_code\":-40002,\"auth_code\":\"\",\"message\":\"Activation code error\"}");
}

/* ---- the cloud stand-in's entry: cloudstub.Recognition ---- */

JNIEXPORT jlong JNICALL Java_cloudstub_Recognition_open(JNIEnv *env, jclass cls, jstring config) {
    const char *path = chars(env, config);
    rec_t *rec = malloc(sizeof(rec_t));
    if (rec_open(rec, path) != 0 || rec_start(rec) != 0) {
        rec_close(rec);
        free(rec);
        rec = NULL;
    }
    release(env, config, path);
    return (jlong) (intptr_t) rec;
}

JNIEXPORT jstring JNICALL Java_cloudstub_Recognition_process(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jstring ret = str(env, rec_process((rec_t *) (intptr_t) handle, bytes, len));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

/* Ends the sentence, returns its text and starts the next one. */
JNIEXPORT jstring JNICALL Java_cloudstub_Recognition_sentence(JNIEnv *env, jclass cls, jlong handle) {
    rec_t *rec = (rec_t *) (intptr_t) handle;
    jstring ret = str(env, rec_finish(rec));
    rec_start(rec);
    return ret;
}

JNIEXPORT void JNICALL Java_cloudstub_Recognition_close(JNIEnv *env, jclass cls, jlong handle) {
    rec_t *rec = (rec_t *) (intptr_t) handle;
    rec_close(rec);
    free(rec);
}
