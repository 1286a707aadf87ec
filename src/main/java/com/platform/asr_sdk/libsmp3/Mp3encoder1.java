/*
 * Same native mp3encoder bindings as Mp3encoder, except that encodeDate passes the buffer's own
 * length to Utils.padding instead of a fixed 7680.
 */
package com.platform.asr_sdk.libsmp3;

public class Mp3encoder1 {

    static {
        System.loadLibrary("mp3encoder");
    }

    public static native void initEncoder();
    public static native byte[] encode(short[] buf_pcm);
    public static native void deinitEncoder();

    public static byte[] encodeDate(byte[] pcmBuffer){
        byte[] padding = Utils.padding(pcmBuffer, pcmBuffer.length);
        short[] shortArray = Utils.byteArray2ShortArray(padding);
        return encode(shortArray);
    }
}
