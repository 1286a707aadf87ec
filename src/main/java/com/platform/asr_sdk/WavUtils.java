package com.platform.asr_sdk;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * WAV files of 16 kHz mono 16-bit PCM, as Recorder records: fopen writes a 44-byte header, the
 * caller writes the PCM after it, and fclose puts the sizes into the header.
 */
public class WavUtils {
    private static final int SAMPLE_RATE = 16000;
    private static final short CHANNELS = 1;
    private static final short BITS = 16;

    public static RandomAccessFile fopen(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        writeHeader(file, 0);
        return file;
    }

    public static void fclose(RandomAccessFile file) throws IOException {
        int dataLength = (int) (file.length() - 44);
        file.seek(0);
        writeHeader(file, dataLength);
        file.close();
    }

    private static void writeHeader(RandomAccessFile file, int dataLength) throws IOException {
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes(36 + dataLength));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes(CHANNELS));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS / 8));
        file.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8)));
        file.writeShort(Short.reverseBytes(BITS));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataLength));
    }
}
