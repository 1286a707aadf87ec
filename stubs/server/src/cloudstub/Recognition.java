// Part of the cloud stand-in: its bridge to the engine stand-in's recogniser; see README.
package cloudstub;

/**
 * The cloud stand-in's way into the engine stand-in's pocketsphinx recogniser (stubs/native),
 * one decoder a handle.
 */
final class Recognition {

    static {
        System.loadLibrary("asr-sdk");
    }

    /** A decoder for the pocketsphinx argument file, in a sentence; 0 when it cannot load. */
    static native long open(String config);

    /** Decodes 16-bit little-endian PCM; the sentence's text so far. */
    static native String process(long handle, byte[] pcm);

    /** Ends the sentence, returns its text and starts the next one. */
    static native String sentence(long handle);

    static native void close(long handle);
}
