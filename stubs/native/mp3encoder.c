/*
 * Stand-in for the native side of libsmp3.Mp3encoder and Mp3encoder1 (libmp3encoder.so): Debian's
 * LAME encoding 16 kHz mono PCM. Each class has an encoder of its own.
 */
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

static jbyteArray encode(JNIEnv *env, lame_global_flags *lame, jshortArray pcm) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    int size = n * 5 / 4 + 7200;
    unsigned char *mp3 = malloc(size);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    int len = lame ? lame_encode_buffer(lame, samples, samples, n, mp3, size) : 0;
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    jbyteArray out = (*env)->NewByteArray(env, len > 0 ? len : 0);
    if (len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) mp3);
    free(mp3);
    return out;
}

static lame_global_flags *open_encoder(lame_global_flags *old) {
    if (old) lame_close(old);
    lame_global_flags *lame = lame_init();
    lame_set_in_samplerate(lame, 16000);
    lame_set_out_samplerate(lame, 16000);
    lame_set_num_channels(lame, 1);
    lame_set_mode(lame, MONO);
    lame_set_brate(lame, 32);
    lame_init_params(lame);
    return lame;
}

#define ENCODER(cls)                                                                              \
    static lame_global_flags *lame_##cls;                                                         \
    JNIEXPORT void JNICALL Java_com_platform_asr_1sdk_libsmp3_##cls##_initEncoder(JNIEnv *env, jclass c) { \
        lame_##cls = open_encoder(lame_##cls);                                                    \
    }                                                                                             \
    JNIEXPORT jbyteArray JNICALL Java_com_platform_asr_1sdk_libsmp3_##cls##_encode(JNIEnv *env, jclass c, jshortArray pcm) { \
        return encode(env, lame_##cls, pcm);                                                      \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_platform_asr_1sdk_libsmp3_##cls##_deinitEncoder(JNIEnv *env, jclass c) { \
        if (lame_##cls) lame_close(lame_##cls);                                                   \
        lame_##cls = NULL;                                                                        \
    }

ENCODER(Mp3encoder)
ENCODER(Mp3encoder1)
