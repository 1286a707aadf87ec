/*
 * Gives each Robolectric test a configured device and spoken audio, and turns the SDK's callbacks
 * into text lines a test can wait for. device sets permissions, free storage, the network and the
 * device id. ready waits for set-up and points the SDK at the models under stubs. speech and pcm
 * make and cache audio with the flite and sox command-line tools, and feed, microphone and
 * withoutTrailingSilence pass that audio on or trim it. Events queues one line per callback, and
 * next consumes those lines in order.
 */
package com.platform.asr_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device's part under Robolectric: permissions, storage, network, device id, a microphone
 * that serves spoken audio, and a listener that records what the SDK reports.
 */
public class Host {
    /**
     * Resolved against the working directory when the class loads, so model lookup depends on the
     * directory the tests run from.
     */
    public static final String MODEL_ROOT = new File("stubs").getAbsolutePath();

    /**
     * Grants microphone and internet permission and reports 4,000,000,000 free bytes. When network
     * is true it sets a connected Wi-Fi network; when false there is no active network at all. The
     * ANDROID_ID is fixed, so every run sees the same device id.
     */
    public static Context device(boolean network) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        storage(4000L * 1000 * 1000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a9e7b2d4c60");
        return app;
    }

    /** Set up as an app does: waits for the set-up, sets the listener and the stand-in models. */
    public static <T extends BaseAsr> T ready(T asr, Events events) throws InterruptedException {
        // The onFinish line only reaches this queue when events was the set-up listener given to
        // the asr's constructor. Any lines queued before it are consumed on the way.
        events.next("onFinish 00000", 10);
        asr.setListener(events);
        asr.setModelPath(MODEL_ROOT);
        return asr;
    }

    /**
     * Returns a new object on each call, because tests add keys to it and start may overwrite bad
     * values in it.
     */
    public static JsonObject params() {
        JsonObject params = new JsonObject();
        params.addProperty("lang_type", "en-US");
        return params;
    }

    /** Feeds the PCM in 240 ms chunks, none of them the last. */
    public static void feed(BaseAsr asr, byte[] pcm) {
        // 7680 bytes is 240 ms at 16,000 samples/s × 2 bytes. The last chunk may be shorter:
        // 20,000 bytes go as 7680, 7680 and 4640. The caller must end the input itself.
        for (int i = 0; i < pcm.length; i += 7680) {
            asr.feed(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 7680)), false);
        }
    }

    /** The engine's models are shared by the whole process: tests end with none loaded. */
    public static void releaseModels() {
        Offline.loadedModel.clear();
        JNI.releaseAll();
    }

    public static void storage(long freeBytes) {
        // reset drops stats from earlier calls. Counts are in 4096-byte blocks, the shadow's block
        // size: 4,000,000,000 bytes give 976,562 free and available blocks and a total one higher.
        ShadowStatFs.reset();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
    }

    /** 16 kHz mono 16-bit WAV of the phrase, spoken by flite and converted by sox. */
    public static File speech(String phrase) throws Exception {
        File dir = new File("target/speech");
        dir.mkdirs();
        // Spaces become underscores in file names, and the flite output is kept beside the
        // converted file.
        File raw = new File(dir, phrase.replace(' ', '_') + "-flite.wav");
        File wav = new File(dir, phrase.replace(' ', '_') + ".wav");
        // The converted file acts as a cache, so the tools run only the first time a phrase is
        // asked for.
        if (!wav.exists()) {
            run("flite", "-voice", "rms", "-t", phrase, "-o", raw.getPath());
            run("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath());
        }
        return wav;
    }

    public static byte[] pcm(String phrase) throws Exception {
        byte[] wav = Files.readAllBytes(speech(phrase).toPath());
        // Drops the first 44 bytes, the size of a plain RIFF header with only fmt and data chunks,
        // leaving raw little-endian samples.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    private static void run(String... command) throws Exception {
        // inheritIO sends the tools' output to the test console. A non-zero exit stops the test,
        // with the command line in the message.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }

    /** The audio without its closing silence, so its last chunk holds the end of the last word. */
    public static byte[] withoutTrailingSilence(byte[] audio) {
        // Each step reads the last 16-bit little-endian sample, high byte at end-1 and low byte at
        // end-2, and drops its two bytes while its magnitude is under 300. Ending bytes 0x10 0x00
        // give 16 and are dropped; 0x2C 0x01 give 300 and stop the loop. The array length must be
        // even.
        int end = audio.length;
        while (Math.abs((short) ((audio[end - 1] << 8) | (audio[end - 2] & 0xff))) < 300) end -= 2;
        return Arrays.copyOf(audio, end);
    }

    /** The microphone serves the PCM, then reads return 0. */
    public static void microphone(byte[] pcm) {
        // The provider captures one buffer, so every AudioRecord created after this call reads on
        // from where the previous one stopped, until microphone is called again.
        ByteBuffer source = ByteBuffer.wrap(pcm);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Locked so reads from two records can't take overlapping bytes. Once the buffer
                // is empty, n is 0.
                synchronized (source) {
                    int n = Math.min(sizeInBytes, source.remaining());
                    source.get(audioData, offsetInBytes, n);
                    return n;
                }
            }
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every callback as a line "name payload". */
    public static class Events implements Asr.Listener, Asr.InitListener, Asr.SetupListener {
        /**
         * A thread-safe queue, because callbacks arrive on SDK threads while the test waits on its
         * own thread.
         */
        public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        /**
         * Lines that don't start with prefix are removed and lost, so later waits see only what
         * follows the match. The deadline covers the whole wait. After it passes, each poll waits
         * 1 ms, so the loop fails at the first pause in arriving lines.
         */
        public String next(String prefix, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            String line;
            while ((line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (line.startsWith(prefix)) return line;
            }
            throw new AssertionError("no " + prefix + " within " + seconds + " s");
        }

        /** Waits for count lines with the prefix and returns the last. */
        public String next(String prefix, int count, int seconds) throws InterruptedException {
            String line = null;
            // Each of the count waits gets the full seconds to itself; a count of 0 returns null.
            for (int i = 0; i < count; i++) line = next(prefix, seconds);
            return line;
        }

        @Override public void onStart(String taskId) { lines.add("onStart " + taskId); }
        /**
         * The task id is not recorded. The error is written through its toString, as code-message.
         */
        @Override public void onError(String taskId, Errors.Err err) { lines.add("onError " + err); }
        @Override public void onResult(String hypothesis) { lines.add("onResult " + hypothesis); }
        @Override public void onIntermediateResult(String hypothesis) { lines.add("onIntermediateResult " + hypothesis); }
        @Override public void onWarning(String taskId, Errors.Err err) { lines.add("onWarning " + err); }
        /**
         * Only the byte count is kept, not the audio.
         */
        @Override public void onGetAudio(byte[] data) { lines.add("onGetAudio " + data.length); }
        @Override public void onStop() { lines.add("onStop"); }
        @Override public void onSuccess() { lines.add("onSuccess"); }
        @Override public void onFail(Errors.Err err) { lines.add("onFail " + err); }
        @Override public void onFinish(String code, String msg) { lines.add("onFinish " + code + " " + msg); }
    }
}
