/*
 * Runs online sign-in and sessions against the server under stubs/server, on a device that reports
 * a connected Wi-Fi network. Sign-in with an app id and secret stores the token under
 * asr-token-<app> and its JSON under asr-token-json-<app> in SpUtils, and the tests edit those
 * entries to force refreshes. Each callback line holds JSON after its name. A session gives one
 * result per sentence, then a last one marked completed. Log upload is checked through the folder
 * where the server writes each upload it receives.
 */
package com.platform.asr_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Online jobs against the cloud stand-in of stubs/server, which `mvn test` runs. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private static final String PHRASE = "open the door please";
    private final Host.Events events = new Host.Events();
    private Context ctx;

    @After
    public void release() {
        // A static flag that theTestEnvironmentUsesTheTestHost turns off; without this reset,
        // later tests would use the test host.
        Asr.pro_environment = true;
        Host.releaseModels();
    }

    private Transcriber transcriber() throws Exception {
        ctx = Host.device(true);
        // ready consumes the set-up line, so sign-in waits see only their own callbacks.
        return Host.ready(new Transcriber(ctx, events), events);
    }

    private Transcriber signedIn() throws Exception {
        Transcriber t = transcriber();
        t.initOnline("app1", "secret-of-app1", events);
        // The first callback of any kind must be onSuccess.
        assertEquals("onSuccess", events.next("on", 20));
        return t;
    }

    private JsonObject result(String prefix) throws Exception {
        String line = events.next(prefix, 20);
        // Everything after the first space is the payload, so "onResult {...}" parses to the
        // object in braces.
        return JsonParser.parseString(line.substring(line.indexOf(' ') + 1)).getAsJsonObject();
    }

    private void expectSentenceThenCompleted(String phrase) throws Exception {
        JsonObject sentence = result("onResult");
        assertEquals(phrase, sentence.get("result").getAsString());
        // The sentence result is not completed. The last result is, and it repeats the full text.
        assertFalse(sentence.get("completed").getAsBoolean());
        JsonObject last = result("onResult");
        assertTrue(last.get("completed").getAsBoolean());
        assertEquals(phrase, last.get("result").getAsString());
    }

    @Test
    public void signInCachesTheToken() throws Exception {
        signedIn();
        String token = SpUtils.getString(ctx, "asr-token-app1");
        assertFalse(token.isEmpty());
        // A second instance, given the listener directly, reuses the token stored by the first, so
        // the stored value stays unchanged.
        Transcriber again = new Transcriber(ctx, events);
        again.setListener(events);
        again.initOnline("app1", "secret-of-app1", events);
        assertEquals("onSuccess", events.next("on", 20));
        assertEquals(token, SpUtils.getString(ctx, "asr-token-app1"));
    }

    @Test
    public void tokensNearOrPastExpiryAreFetchedAgain() throws Exception {
        Transcriber t = signedIn();
        String token = SpUtils.getString(ctx, "asr-token-app1");
        JsonObject json = JsonParser.parseString(SpUtils.getString(ctx, "asr-token-json-app1")).getAsJsonObject();
        // Expiry is in seconds. An expiry one day ahead already counts as near: two onSuccess
        // lines arrive and the stored token changes.
        json.getAsJsonObject("data").addProperty("expiration_time", System.currentTimeMillis() / 1000 + 86400);
        SpUtils.save(ctx, "asr-token-json-app1", json.toString());
        t.initOnline("app1", "secret-of-app1", events);
        assertEquals("onSuccess", events.next("on", 20));
        assertEquals("onSuccess", events.next("on", 20));
        String refreshed = SpUtils.getString(ctx, "asr-token-app1");
        assertNotEquals(token, refreshed);
        // Ten seconds past expiry gives one onSuccess and yet another token.
        json.getAsJsonObject("data").addProperty("expiration_time", System.currentTimeMillis() / 1000 - 10);
        SpUtils.save(ctx, "asr-token-json-app1", json.toString());
        t.initOnline("app1", "secret-of-app1", events);
        assertEquals("onSuccess", events.next("on", 20));
        assertNotEquals(refreshed, SpUtils.getString(ctx, "asr-token-app1"));
    }

    @Test
    public void signInFailures() throws Exception {
        Transcriber t = transcriber();
        // A wrong secret fails with 10001 from the server. An empty app id fails at once with
        // 140004.
        t.initOnline("app2", "wrong", events);
        assertEquals("onFail 10001-Failed To Create Token", events.next("onFail", 20));
        t.initOnline("", "secret", events);
        assertEquals("onFail 140004-APP ID/APP Secret Cannot Be Null", events.next("onFail", 5));
        // This instance is built with events but is never given setListener, so sign-in fails with
        // 140005 even though initOnline gets a listener.
        Transcriber noListener = new Transcriber(ctx, events);
        noListener.initOnline("app1", "secret-of-app1", events);
        assertEquals("onFail 140005-Listener is null, please call setListener method first", events.next("onFail", 10));
    }

    @Test
    public void microphoneIsRecognisedOnline() throws Exception {
        Transcriber t = signedIn();
        byte[] pcm = Host.pcm(PHRASE);
        Host.microphone(pcm);
        t.initRecorder();
        JsonObject params = Host.params();
        params.addProperty("enable_intermediate_result", true);
        assertTrue(t.start(true, true, params).success());
        // onStart must carry a non-empty task id.
        assertTrue(events.next("onStart", 20).length() > "onStart ".length());
        // One onGetAudio line comes per 240 ms chunk, rounded up: 50,000 bytes give (50000 + 7679)
        // / 7680 = 7 lines.
        events.next("onGetAudio", (pcm.length + 7679) / 7680, 20);
        assertTrue(events.next("onIntermediateResult", 20).contains("\"result\":\""));
        t.stop();
        expectSentenceThenCompleted(PHRASE);
    }

    @Test
    public void fedAudioIsRecognisedOnline() throws Exception {
        Transcriber t = signedIn();
        t.start(false, true, Host.params());
        events.next("onStart", 20);
        Host.feed(t, Host.pcm("hello world"));
        t.feed(new byte[0], true);
        expectSentenceThenCompleted("hello world");
    }

    @Test
    public void filesAndStreamsAreRecognisedOnline() throws Exception {
        Transcriber t = signedIn();
        File cut = new File("target/speech/one_two_three_four_five-cut.wav");
        // Trims silence from the end of the whole file's bytes, keeping the header at the front,
        // so the WAV ends in speech.
        Files.write(cut.toPath(), Host.withoutTrailingSilence(Files.readAllBytes(Host.speech("one two three four five").toPath())));
        t.startPath(true, Host.params(), cut.getPath());
        expectSentenceThenCompleted("one two three four five");
        t.openFile(true, Host.params(), Host.pcm("turn on the light"));
        expectSentenceThenCompleted("turn on the light");
        // A missing file fails with the same 230200 code online as offline.
        t.startPath(true, Host.params(), "/no/such.wav");
        assertEquals("onError 230200-Recognition Failed:Reading Audio File Error", events.next("onError", 20));
    }

    @Test
    public void sentenceEndAndSpeakerStartReachTheCloud() throws Exception {
        Transcriber t = signedIn();
        t.start(false, true, Host.params());
        events.next("onStart", 20);
        Host.feed(t, Host.pcm("hello world"));
        // sentenceEnd closes the first sentence, so its result arrives before more audio is fed.
        t.sentenceEnd();
        JsonObject first = result("onResult");
        assertEquals("hello world", first.get("result").getAsString());
        t.speakerStart("speaker-2");
        Host.feed(t, Host.pcm("one two three four five"));
        t.stop();
        JsonObject second = result("onResult");
        assertEquals("one two three four five", second.get("result").getAsString());
        // Online results name the speaker under speaker_id, where offline ones use speakerId.
        assertEquals("speaker-2", second.get("speaker_id").getAsString());
        assertTrue(result("onResult").get("completed").getAsBoolean());
    }

    @Test
    public void startNeedsALanguageAndAToken() throws Exception {
        Transcriber t = transcriber();
        // Without sign-in, start returns errLangNotAuth. It is reported as 110000 Token Missing
        // and written to the online warning log under SpeechTranscriber.
        assertEquals(Errors.errLangNotAuth, t.start(false, true, Host.params()));
        assertEquals("onError 110000-Token Missing", events.next("onError", 5));
        File[] warnings = AsrLog.getLogDir(ctx).listFiles((d, n) -> n.endsWith("_online_warning.log"));
        String warning = new String(Files.readAllBytes(warnings[0].toPath()));
        assertTrue(warning, warning.endsWith("[SpeechTranscriber] [warning] 110000|Token Missing\n"));
        // Empty params give the lang_type parameter error.
        assertEquals(Errors.errParams, t.start(false, true, new JsonObject()));
        assertEquals("onError 200000-lang_type Invalid Parameter", events.next("onError", 5));
    }

    @Test
    public void anUnknownLanguageFailsTheTask() throws Exception {
        Transcriber t = signedIn();
        JsonObject params = Host.params();
        params.addProperty("lang_type", "xx-XX");
        // The unknown language fails through onError with 240001; start's return value is not
        // checked.
        t.start(false, true, params);
        assertEquals("onError 240001-No model for lang_type xx-XX", events.next("onError", 20));
    }

    @Test
    public void aRefusedTokenIsRefreshedAndTheSessionRestarted() throws Exception {
        Transcriber t = signedIn();
        // The stored token is replaced by one the server refuses. By onStart a new token is
        // already stored, and the session then completes normally.
        SpUtils.save(ctx, "asr-token-app1", "stale-token");
        t.start(false, true, Host.params());
        events.next("onStart", 20);
        assertNotEquals("stale-token", SpUtils.getString(ctx, "asr-token-app1"));
        Host.feed(t, Host.pcm("hello world"));
        t.stop();
        expectSentenceThenCompleted("hello world");
    }

    @Test
    public void theTestEnvironmentUsesTheTestHost() throws Exception {
        Transcriber t = transcriber();
        // Switches the token and websocket URLs to the test host for the whole process, until
        // @After switches them back.
        t.proEnvironment(false);
        assertTrue(Constants.getTokenUrl().startsWith("https://api.tmp.asr-vendor.example/"));
        assertTrue(Constants.getws().startsWith("wss://api.tmp.asr-vendor.example/"));
        // app2 signs in on that host with its own secret.
        t.initOnline("app2", "secret-of-app2", events);
        assertEquals("onSuccess", events.next("on", 20));
        t.start(false, true, Host.params());
        events.next("onStart", 20);
    }

    @Test
    public void activationServerRefuses() throws Exception {
        Transcriber t = transcriber();
        // Both online activation paths, with and without a device id, fail with 110104.
        t.initOffline_OnlineAuth("key1", "en-US", events);
        assertTrue(events.next("onFail", 20).startsWith("onFail 110104-Activation refused"));
        t.initOffline_OnlineDeviceIdAuth("key1", "en-US", "device-9", events);
        assertTrue(events.next("onFail", 20).startsWith("onFail 110104-Activation refused"));
    }

    @Test
    public void logsAreUploadedAndThenDeleted() throws Exception {
        Transcriber t = transcriber();
        // An unknown app id fails sign-in with 10002, and that error is logged.
        t.initOnline("app-logs", "secret", events);
        assertEquals("onFail 10002-Unknown app_id", events.next("onFail", 20));
        // The sign-in thread logs the error after onFail; wait for its line.
        File logs = AsrLog.getLogDir(ctx);
        // One 20 s deadline serves both waits below.
        long end = System.currentTimeMillis() + 20000;
        while ((logs.list().length == 0 || logs.listFiles()[0].length() == 0) && System.currentTimeMillis() < end) Thread.sleep(100);
        // A second error, 200000, goes into the same file, so that one file holds both lines.
        t.start(false, true, new JsonObject());
        events.next("onError 200000", 5);
        assertEquals(1, logs.list().length);
        // The server writes each upload it receives as a folder here. Folders that existed before
        // this test are skipped below.
        File uploads = new File(System.getProperty("cloud.uploads"));
        List<String> earlier = uploads.exists() ? Arrays.asList(uploads.list()) : Collections.emptyList();
        // Constructing a Transcriber with the network on uploads the logs and deletes them. The
        // loop waits until the log dir is empty.
        new Transcriber(ctx, events);
        while (logs.list().length > 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals(0, logs.list().length);
        // No upload_ temporary file may be left behind.
        assertEquals(0, ctx.getExternalFilesDir(null).list((d, n) -> n.startsWith("upload_")).length);
        // Finds the new upload whose fields.json names app-logs. That upload must be marked
        // online, and its other file must hold both error lines.
        for (File upload : uploads.listFiles()) {
            if (earlier.contains(upload.getName())) continue;
            File json = new File(upload, "fields.json");
            String fields = json.exists() ? new String(Files.readAllBytes(json.toPath())) : "";
            if (!fields.contains("\"app_id\":\"app-logs\"")) continue;
            assertTrue(fields, fields.contains("\"online\":\"true\""));
            String text = new String(Files.readAllBytes(upload.listFiles((d, n) -> !n.equals("fields.json"))[0].toPath()));
            assertTrue(text, text.contains("[error] 10002|Unknown app_id\n"));
            assertTrue(text, text.contains("[error] 200000|lang_type Invalid Parameter\n"));
            return;
        }
        throw new AssertionError("no upload for app-logs");
    }
}
