/*
 * Stand-in for the native side of webrtc.WebRtcUtils (libwebrtc-ns.so): noise suppression of
 * Debian's webrtc-audio-processing, run on 10 ms frames of 16-bit mono audio.
 */
#include <jni.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

static webrtc::AudioProcessing *apm;

extern "C" {

JNIEXPORT void JNICALL Java_com_platform_asr_1sdk_webrtc_WebRtcUtils_webRtcNsInit(JNIEnv *, jclass, jint sampleRate, jint mode) {
    delete apm;
    apm = webrtc::AudioProcessing::Create();
    int level = mode < 0 ? 0 : (mode > webrtc::NoiseSuppression::kVeryHigh ? webrtc::NoiseSuppression::kVeryHigh : mode);
    apm->noise_suppression()->set_level((webrtc::NoiseSuppression::Level) level);
    apm->noise_suppression()->Enable(true);
}

JNIEXPORT jshortArray JNICALL Java_com_platform_asr_1sdk_webrtc_WebRtcUtils_webRtcNsProcess(JNIEnv *env, jclass, jint sampleRate, jint length, jshortArray samples) {
    jshortArray out = env->NewShortArray(length);
    jshort *data = env->GetShortArrayElements(samples, NULL);
    int frame = sampleRate / 100;
    webrtc::AudioFrame audio;
    for (int start = 0; start < length; start += frame) {
        int n = length - start < frame ? length - start : frame;
        audio.sample_rate_hz_ = sampleRate;
        audio.num_channels_ = 1;
        audio.samples_per_channel_ = frame;
        memset(audio.data_, 0, sizeof(audio.data_));
        memcpy(audio.data_, data + start, n * sizeof(jshort));
        if (apm) apm->ProcessStream(&audio);
        env->SetShortArrayRegion(out, start, n, audio.data_);
    }
    env->ReleaseShortArrayElements(samples, data, JNI_ABORT);
    return out;
}

JNIEXPORT void JNICALL Java_com_platform_asr_1sdk_webrtc_WebRtcUtils_webRtcNsFree(JNIEnv *, jclass) {
    delete apm;
    apm = NULL;
}

}
