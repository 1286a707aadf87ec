/*
 * Runs one end-to-end session of Transcriber on a simulated device: online sign-in, one
 * recognition from the microphone, then offline activation. Each stage ends when a callback adds a
 * label to the shared queue done, and await blocks until that label arrives. The stages run in
 * order, each waiting on the one before: sign-in must answer before the recorder starts, and the
 * model path is set before offline activation.
 */
package example;

import android.content.Context;

import com.google.gson.JsonObject;
import com.platform.asr_sdk.Asr;
import com.platform.asr_sdk.Errors;
import com.platform.asr_sdk.Host;
import com.platform.asr_sdk.Transcriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One app's flow under Robolectric as the host: set-up, online sign-in, recognition of a spoken
 * phrase from the microphone, then the offline activation, which the licence refuses.
 * Run with: mvn test -Dtest=TranscriberExample
 */
@RunWith(RobolectricTestRunner.class)
public class TranscriberExample {
    /**
     * Filled by listener callbacks and drained by await; the labels are "online sign-in",
     * "completed" and "offline activation".
     */
    private final BlockingQueue<String> done = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // The device's part: permissions, storage, network, device id, and a microphone that
        // hears "open the door please" (made with flite and sox).
        Context context = Host.device(true);
        Host.microphone(Host.pcm("open the door please"));

        Transcriber transcriber = new Transcriber(context, (code, msg) -> print("set-up: " + code + " " + msg));
        transcriber.setListener(new Asr.Listener() {
            @Override public void onStart(String taskId) { print("started task " + taskId); }
            @Override public void onError(String taskId, Errors.Err err) { print("error: " + err); }
            @Override public void onIntermediateResult(String result) { print("hearing: " + result); }
            @Override public void onWarning(String taskId, Errors.Err err) { print("warning: " + err); }
            @Override public void onGetAudio(byte[] data) { }
            @Override public void onStop() { }
            @Override public void onResult(String result) {
                print("result: " + result);
                // Intermediate results are only printed; a result whose JSON text contains
                // "completed":true ends the recognition stage.
                if (result.contains("\"completed\":true")) done.add("completed");
            }
        });
        transcriber.initOnline("app1", "secret-of-app1", listener("online sign-in"));
        await("online sign-in");

        transcriber.initRecorder();
        JsonObject params = new JsonObject();
        params.addProperty("lang_type", "en-US");
        params.addProperty("enable_intermediate_result", true);
        transcriber.start(true, true, params);
        Thread.sleep(3000); // the microphone plays the phrase, then stop
        transcriber.stop();
        // Recognition's end comes from onResult adding "completed", not from stop returning.
        await("completed");

        transcriber.setModelPath(Host.MODEL_ROOT);
        transcriber.initOffline_OnlineAuth("key1", "en-US", listener("offline activation"));
        await("offline activation");
    }

    /**
     * Both success and failure add what to done, so await only proves the stage answered; the
     * printed line shows which way.
     */
    private Asr.InitListener listener(String what) {
        return new Asr.InitListener() {
            @Override public void onSuccess() { print(what + ": success"); done.add(what); }
            @Override public void onFail(Errors.Err err) { print(what + " refused: " + err); done.add(what); }
        };
    }

    /**
     * Labels other than what are dropped. For example, with "online sign-in" then "completed"
     * queued, await("completed") discards the first and returns on the second.
     */
    private void await(String what) throws InterruptedException {
        String got;
        // Each poll waits up to 30 seconds, and a discarded label restarts that wait; a null from
        // poll means nothing came in time.
        while ((got = done.poll(30, TimeUnit.SECONDS)) != null && !got.equals(what)) { }
        if (got == null) throw new AssertionError(what + " did not come");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
