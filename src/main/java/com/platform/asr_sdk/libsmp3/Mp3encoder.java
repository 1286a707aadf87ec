/*
 * Wraps the native mp3encoder library, loaded on class initialisation. encodeDate passes PCM bytes
 * through Utils.padding with 7680, converts them to shorts and encodes them.
 */
package com.platform.asr_sdk.libsmp3;

public class Mp3encoder {

    static {
        System.loadLibrary("mp3encoder");
    }

    public static native void initEncoder();

    public static native byte[] encode(short[] buf_pcm);

    public static native void deinitEncoder();

    public static byte[] encodeDate(byte[] pcmBuffer){
        byte[] padding = Utils.padding(pcmBuffer, 7680);
        short[] shortArray = Utils.byteArray2ShortArray(padding);
        return encode(shortArray);
    }
}
