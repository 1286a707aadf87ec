package com.platform.asr_sdk.libsmp3;

import com.platform.asr_sdk.Asr;

import java.util.Arrays;

public class Utils {

    /**
     * Pads with zeros up to length; a longer array is returned whole.
     */
    public static byte[] padding(byte[] bytes, int length) {
        return bytes.length >= length ? bytes : Arrays.copyOf(bytes, length);
    }

    public static short[] byteArray2ShortArray(byte[] bytes) {
        return Asr.convertByteArrayToShortArray(bytes);
    }
}
