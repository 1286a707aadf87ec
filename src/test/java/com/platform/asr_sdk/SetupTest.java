/*
 * Robolectric tests of the SDK's setup on a simulated device, each building a device context
 * through Host and reading results from a shared Host.Events recorder. Constructing Transcriber,
 * Recognizer or Asr starts a setup that reports completion as an "onFinish" event, and the tests
 * compare its code and message. The remaining tests check the device-derived codes and the frame
 * output of both MP3 encoders.
 */
package com.platform.asr_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.platform.asr_sdk.libsmp3.Mp3encoder;
import com.platform.asr_sdk.libsmp3.Mp3encoder1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * JUnit makes a new test-class instance per test method, so each test reads from its own event
     * recorder; next() yields an event as "name code message".
     */
    private final Host.Events events = new Host.Events();

    @Test
    public void setUpFinishesAndRemovesOldAudio() throws Exception {
        Context ctx = Host.device(false);
        File cache = new File(ctx.getExternalFilesDir(null), "asrCache");
        cache.mkdirs();
        File old = new File(cache, "old.wav");
        File fresh = new File(cache, "fresh.pcm");
        File oldLog = new File(ctx.getExternalFilesDir(null), "old.log");
        for (File f : new File[]{old, fresh, oldLog}) f.createNewFile();
        // Both files are aged by nine days (9 × 86,400,000 ms) while fresh.pcm keeps the current
        // time, so setup must remove only the aged files, in the cache folder and in the external
        // files root alike.
        old.setLastModified(System.currentTimeMillis() - 9 * 86400000L);
        oldLog.setLastModified(System.currentTimeMillis() - 9 * 86400000L);
        new Transcriber(ctx, events);
        assertEquals("onFinish 00000 success", events.next("onFinish", 10));
        assertFalse(old.exists());
        assertFalse(oldLog.exists());
        assertTrue(fresh.exists());
        // Each entry point runs its own setup and reports its own onFinish.
        new Recognizer(ctx, events);
        assertEquals("onFinish 00000 success", events.next("onFinish", 10));
        Asr.getInstance(ctx, events);
        assertEquals("onFinish 00000 success", events.next("onFinish", 10));
        Host.idle();
    }

    @Test
    public void shortStorageStopsTheSetUp() throws Exception {
        Context ctx = Host.device(false);
        // 50 × 1000 × 1000 bytes (50 MB) of free storage is too little for the setup, which then
        // ends with code 140003.
        Host.storage(50L * 1000 * 1000);
        new Transcriber(ctx, events);
        assertEquals("onFinish 140003 Insufficient Storage Available", events.next("onFinish", 10));
    }

    @Test
    public void deviceCodesComeFromTheDevice() {
        Context ctx = Host.device(false);
        String code = AsrAuth.getMachineCode(ctx);
        String six = AsrAuth.getSixDigitCode(ctx);
        assertTrue(code, code.matches("[0-9a-f]{32}"));
        assertTrue(six, six.matches("[0-9]{6}"));
        // The machine code is stable for one device, and changing android_id changes it, so the
        // code is derived from that setting.
        assertEquals(code, AsrAuth.getMachineCode(ctx));
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), "android_id", "another-device");
        assertNotEquals(code, AsrAuth.getMachineCode(ctx));
    }

    @Test
    public void mp3EncodersMakeFramesOfThePcm() throws Exception {
        byte[] pcm = Host.pcm("hello world");
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        Mp3encoder.initEncoder();
        // Only whole 7680-byte chunks are encoded; a shorter trailing remainder of the PCM is
        // dropped.
        for (int i = 0; i + 7680 <= pcm.length; i += 7680) {
            mp3.write(Mp3encoder.encodeDate(Arrays.copyOfRange(pcm, i, i + 7680)));
        }
        Mp3encoder.deinitEncoder();
        byte[] out = mp3.toByteArray();
        assertTrue(out.length > 1000);
        // A first byte of 0xff and the top three bits of the second byte set form the MPEG audio
        // frame sync, so the output starts with a frame header.
        assertEquals((byte) 0xff, out[0]);
        assertEquals(0xe0, out[1] & 0xe0);
        Mp3encoder1.initEncoder();
        // This encoder takes the whole PCM buffer in a single call instead of fixed-size chunks.
        byte[] one = Mp3encoder1.encodeDate(pcm);
        Mp3encoder1.deinitEncoder();
        assertTrue(one.length > 1000);
        assertEquals((byte) 0xff, one[0]);
    }
}
