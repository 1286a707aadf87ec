/*
 * Runs the offline engine on a device without network, feeding it speech made by Host and reading
 * what the listener records. Each test builds the device, passes the licence through a code cached
 * in SpUtils and loads the en-US models before starting sessions. One Transcriber serves several
 * sessions in a row. Sessions are driven by fed chunks, a simulated microphone, files and streams.
 * The tests check results, warnings, errors, saved WAV files, hotwords and model release.
 */
package com.platform.asr_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String PHRASE = "open the door please";
    private final Host.Events events = new Host.Events();
    private Context ctx;

    @After
    public void release() {
        // Without this, a later test would find this test's models still loaded.
        Host.releaseModels();
    }

    /** Behind the licence: the code a passed activation would have cached. */
    private <T extends BaseAsr> T behindLicence(T asr) throws Exception {
        Host.ready(asr, events);
        // Storing a code under the key for licence A1B2 lets activation pass without reaching a
        // server.
        SpUtils.save(ctx, "asr-authcode-off-A1B2", "cached-code");
        asr.initOffline_OfflineAuth("app1", "A1B2", "en-US", events);
        // next("on") takes the first callback of any kind, so an onFail that arrives first also
        // fails here.
        assertEquals("onSuccess", events.next("on", 30));
        return asr;
    }

    private Transcriber transcriber() throws Exception {
        // Kept in the field so tests can find the app's external files dir.
        ctx = Host.device(false);
        return behindLicence(new Transcriber(ctx, events));
    }

    private void expectPhrase(String phrase) throws Exception {
        // The quoted match needs the exact final text, not just a prefix of it. Waiting for onStop
        // lets the next start follow a session that has ended.
        String result = events.next("onResult", 20);
        assertTrue(result, result.contains("\"result\":\"" + phrase + "\""));
        events.next("onStop", 10);
    }

    @Test
    public void fedAudioIsRecognised() throws Exception {
        Transcriber t = transcriber();
        JsonObject params = Host.params();
        params.addProperty("enable_words", true);
        assertTrue(t.start(false, false, params).success());
        events.next("onStart", 5);
        Host.feed(t, Host.pcm(PHRASE));
        // An intermediate result arrives while audio is fed, before any chunk is marked last.
        assertTrue(events.next("onIntermediateResult", 10).contains("\"result\":\""));
        // An empty chunk flagged last ends the input. The words list enabled above must then hold
        // an entry for "door".
        t.feed(new byte[0], true);
        String result = events.next("onResult", 10);
        assertTrue(result, result.contains("\"result\":\"" + PHRASE + "\""));
        assertTrue(result, result.contains("\"word\":\"door\""));
        events.next("onStop", 5);
    }

    @Test
    public void feedStopAndStopEndTheSession() throws Exception {
        Transcriber t = transcriber();
        t.start(false, false, Host.params());
        Host.feed(t, Host.pcm("hello world"));
        // feedStop ends the first session and stop ends the second; the same instance starts again
        // after each.
        t.feedStop(new byte[0], true);
        expectPhrase("hello world");
        t.start(false, false, Host.params());
        Host.feed(t, Host.pcm("one two three four five"));
        t.stop();
        expectPhrase("one two three four five");
    }

    @Test
    public void badParamsWarnAndFallBack() throws Exception {
        Transcriber t = transcriber();
        JsonObject params = Host.params();
        params.addProperty("enable_words", "yes");
        params.addProperty("max_sentence_silence", 5000);
        params.addProperty("hotwords_weight", "heavy");
        // Bad values don't fail start. Each yields a warning and is replaced in the caller's own
        // params object: max_sentence_silence 5000 by 450, hotwords_weight by 0.4 and enable_words
        // by false.
        assertTrue(t.start(false, false, params).success());
        assertEquals("onWarning 200002-enable_words Invalid Parameter Type", events.next("onWarning", 5));
        assertEquals("onWarning 200000-max_sentence_silence Invalid Parameter", events.next("onWarning", 5));
        assertEquals("onWarning 200002-hotwords_weight Invalid Parameter Type", events.next("onWarning", 5));
        assertEquals(450, params.get("max_sentence_silence").getAsInt());
        assertEquals(0.4f, params.get("hotwords_weight").getAsFloat(), 0.001);
        assertFalse(params.get("enable_words").getAsBoolean());
        t.stop();
        events.next("onStop", 10);
    }

    @Test
    public void missingModelOrRecorderOrLanguageIsReported() throws Exception {
        Transcriber t = transcriber();
        JsonObject other = new JsonObject();
        other.addProperty("lang_type", "fr-FR");
        // No fr-FR model is loaded. start returns the error and also reports it through onError.
        assertEquals(Errors.errOfflineModelNotLoaded, t.start(false, false, other));
        assertEquals("onError 140002-Please Load The Model First", events.next("onError", 5));
        // The microphone is requested before initRecorder has ever been called.
        assertEquals(Errors.errRecorderUninit, t.start(true, false, Host.params()));
        assertTrue(events.next("onError", 5).startsWith("onError 130001-"));
        // Clears whatever else the recorder failure queued, so the next onError is the lang_type
        // one.
        events.lines.clear();
        // An empty params object has no lang_type.
        assertEquals(Errors.errParams, t.start(false, false, new JsonObject()));
        assertEquals("onError 200000-lang_type Invalid Parameter", events.next("onError", 5));
    }

    @Test
    public void microphoneIsRecognisedUntilItEnds() throws Exception {
        Transcriber t = transcriber();
        // This session ends by itself, because the microphone returns 0 bytes once the phrase is
        // read.
        Host.microphone(Host.pcm(PHRASE));
        t.initRecorder();
        assertTrue(t.start(true, false, Host.params()).success());
        events.next("onStart", 5);
        expectPhrase(PHRASE);
        // This is 600 s of silence at 32,000 bytes/s, far longer than the test, so this session
        // only ends through stop. initRecorder runs again so that a new AudioRecord reads the new
        // source.
        Host.microphone(new byte[32000 * 600]);
        t.initRecorder();
        t.start(true, false, Host.params());
        events.next("onGetAudio", 5);
        t.stop();
        events.next("onStop", 10);
    }

    @Test
    public void aRecorderReleasedWhileCapturingEndsItsCapture() throws Exception {
        ctx = Host.device(false);
        Host.microphone(Host.pcm(PHRASE));
        Recorder recorder = new Recorder(ctx, false);
        recorder.start(new Recorder.Listener() {
            @Override public void onStart() { }
            @Override public void getData(byte[] buffer) {
                // release runs on another thread and is joined from inside getData, so it
                // completes while the capture loop is still inside its callback. onStop must still
                // arrive within 10 s.
                Thread release = new Thread(recorder::release);
                release.start();
                try {
                    release.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            @Override public void getLeftData(byte[] leftData) { }
            @Override public void getRightData(byte[] rightData) { }
            @Override public void onStop() { events.onStop(); }
        });
        events.next("onStop", 10);
    }

    @Test
    public void filesAndStreamsAreRecognised() throws Exception {
        Transcriber t = transcriber();
        File wav = Host.speech(PHRASE);
        // Five inputs in a row: a WAV path, a stream of raw PCM, a byte array, a zero-padded byte
        // array and a File.
        t.startPath(false, Host.params(), wav.getPath());
        expectPhrase(PHRASE);
        byte[] pcm = Host.pcm("hello world");
        t.openFile(false, Host.params(), new ByteArrayInputStream(pcm));
        expectPhrase("hello world");
        // Trimmed so its length is not a multiple of 7680 and the short last chunk holds the end
        // of the speech.
        byte[] five = Host.withoutTrailingSilence(Host.pcm("one two three four five"));
        assertNotEquals(0, five.length % 7680);
        t.openFile(false, Host.params(), five);
        expectPhrase("one two three four five");
        // Padded with zeros to the whole chunks plus one more. 50,000 bytes give 50000/7680 + 1 =
        // 7 chunks, or 53,760 bytes; an exact multiple gains a full chunk of zeros.
        t.openFile(false, Host.params(), Arrays.copyOf(pcm, (pcm.length / 7680 + 1) * 7680));
        expectPhrase("hello world");
        t.openFile(false, Host.params(), wav);
        assertTrue(events.next("onResult", 20).contains(PHRASE));
    }

    @Test
    public void aMissingFileIsReported() throws Exception {
        Transcriber t = transcriber();
        // A path that doesn't exist is reported through onError with code 230200.
        t.startPath(false, Host.params(), "/no/such.wav");
        assertEquals("onError 230200-Recognition Failed:Reading Audio File Error", events.next("onError", 5));
    }

    @Test
    public void recognizerStopsPast60Seconds() throws Exception {
        ctx = Host.device(false);
        Recognizer r = behindLicence(new Recognizer(ctx, events));
        r.start(false, false, Host.params());
        byte[] chunk = new byte[7680];
        // 250 chunks of 240 ms make exactly 60 s, which must not stop the recogniser. The check
        // reads the queue at once, without waiting.
        for (int i = 0; i < 250; i++) r.feed(chunk, false);
        assertFalse(events.lines.contains("onStop"));
        // The 251st chunk goes past 60 s and ends the session.
        r.feed(chunk, false);
        events.next("onStop", 10);
        events.lines.clear();
        // Once the session has stopped, feeding is ignored and no onGetAudio line appears.
        r.feed(chunk, false);
        assertFalse(events.lines.stream().anyMatch(l -> l.startsWith("onGetAudio")));
    }

    @Test
    public void noiseSuppressionCleansTheAudio() throws Exception {
        Transcriber t = transcriber();
        JsonObject params = Host.params();
        params.addProperty("is_noise", true);
        t.setSaveAudio(true);
        t.start(false, false, params);
        byte[] pcm = Host.pcm(PHRASE);
        // The second 240 ms of the phrase, bytes 7680 to 15359.
        byte[] chunk = Arrays.copyOfRange(pcm, 7680, 15360);
        t.feed(chunk, false);
        t.feed(new byte[0], true);
        events.next("onStop", 10);
        // With saving on, the session's audio lands in asrCache. A noise-suppressed file's name
        // ends in isNoise:true.wav.
        File[] wavs = new File(ctx.getExternalFilesDir(null), "asrCache").listFiles((d, n) -> n.endsWith("isNoise:true.wav"));
        byte[] saved = Files.readAllBytes(wavs[0].toPath());
        // The file is one header plus exactly the fed chunk's length, but with different bytes, so
        // it holds the suppressed audio rather than the input.
        assertEquals(44 + 7680, saved.length);
        assertNotEquals(Arrays.toString(chunk), Arrays.toString(Arrays.copyOfRange(saved, 44, saved.length)));
    }

    @Test
    public void savedAudioIsAWavOfTheSession() throws Exception {
        Transcriber t = transcriber();
        t.setSaveAudio(true);
        byte[] pcm = Host.pcm("hello world");
        t.start(false, false, Host.params());
        Host.feed(t, pcm);
        t.feed(new byte[0], true);
        expectPhrase("hello world");
        File[] wavs = new File(ctx.getExternalFilesDir(null), "asrCache").listFiles((d, n) -> n.endsWith(".wav"));
        // Exactly one WAV is expected, this session's.
        assertEquals(1, wavs.length);
        byte[] wav = Files.readAllBytes(wavs[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is 36 + data: the 4 bytes of WAVE, the 24 bytes of the fmt chunk and the
        // 8-byte data chunk header.
        assertEquals(36 + pcm.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Format 1 is PCM. The byte rate of 32,000 is 16,000 Hz × 1 channel × 2 bytes.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(pcm.length, header.getInt(40));
        // The data must be the fed PCM, byte for byte.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void hotwordsGiveAnIdThatStartAccepts() throws Exception {
        Transcriber t = transcriber();
        File folder = Files.createTempDirectory("hotwords").toFile();
        StringBuilder id = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // An empty temporary folder is enough to get an id.
        assertTrue(t.initHotwords(folder.getPath(), "en-US", id, err));
        assertFalse(id.toString().isEmpty());
        JsonObject params = Host.params();
        params.addProperty("hotwords_id", id.toString());
        assertTrue(t.start(false, false, params).success());
        t.stop();
        events.next("onStop", 10);
        params.addProperty("hotwords_id", "unknown");
        // start rejects an id that initHotwords never returned, with the parameter error.
        assertEquals("200000-hotwords_id Invalid Parameter", t.start(false, false, params).toString());
        StringBuilder id2 = new StringBuilder();
        // A failed init leaves id2 empty and puts the folder path in err.
        assertFalse(t.initHotwords("/no/such/folder", "en-US", id2, err));
        assertTrue(err.toString(), err.toString().contains("/no/such/folder"));
        assertEquals("", id2.toString());
    }

    @Test
    public void releasedModelsAreNoLongerLoaded() throws Exception {
        Transcriber t = transcriber();
        t.start(false, false, Host.params());
        t.stop();
        events.next("onStop", 10);
        // Four ways to drop the models are checked in turn: releaseCurrent, finsh for one
        // language, releaseAll and finshAll. Each is followed by a fresh activation that reuses
        // the cached code.
        t.releaseCurrent();
        assertEquals(Errors.errOfflineModelNotLoaded, t.start(false, false, Host.params()));
        t.initOffline_OfflineAuth("app1", "A1B2", "en-US", events);
        events.next("onSuccess", 30);
        t.finsh("en-US");
        assertEquals(Errors.errOfflineModelNotLoaded, t.start(false, false, Host.params()));
        t.initOffline_OfflineAuth("app1", "A1B2", "en-US", events);
        events.next("onSuccess", 30);
        t.releaseAll();
        assertEquals(Errors.errOfflineModelNotLoaded, t.start(false, false, Host.params()));
        t.initOffline_OfflineAuth("app1", "A1B2", "en-US", events);
        events.next("onSuccess", 30);
        t.finshAll();
        assertEquals(Errors.errOfflineModelNotLoaded, t.start(false, false, Host.params()));
    }

    @Test
    public void speakerStartEndsTheSessionAndSetsTheSpeaker() throws Exception {
        Transcriber t = transcriber();
        t.start(false, false, Host.params());
        Host.feed(t, Host.pcm("hello world"));
        // Called mid-session, before the input is marked last. The first onResult after it must
        // carry this speaker id.
        t.speakerStart("speaker-2");
        t.start(false, false, Host.params());
        Host.feed(t, Host.pcm("hello world"));
        t.feed(new byte[0], true);
        String result = events.next("onResult", 10);
        assertTrue(result, result.contains("\"speakerId\":\"speaker-2\""));
    }
}
