package com.platform.asr_sdk.webrtc;

/**
 * JNI bridge to WebRTC noise suppression on 16-bit samples.
 */
public class WebRtcUtils {

    static {
        System.loadLibrary("webrtc-ns");
    }

    /**
     * @param mode suppression level; values above the highest level use the highest
     */
    public static native void webRtcNsInit(int sampleRate, int mode);

    /**
     * @return the cleaned samples, as many as given
     */
    public static native short[] webRtcNsProcess(int sampleRate, int length, short[] samples);

    public static native void webRtcNsFree();
}
