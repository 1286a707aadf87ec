package com.platform.asr_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private final Host.Events events = new Host.Events();

    @After
    public void release() {
        Offline.loadedModel.clear();
        JNI.releaseAll();
    }

    /** A Transcriber behind the licence: the code a passed activation would have cached. */
    private Transcriber offline() throws Exception {
        Context ctx = Host.device(false);
        Transcriber t = new Transcriber(ctx, events);
        events.next("onFinish 00000", 10);
        t.setListener(events);
        t.setModelPath(Host.MODEL_ROOT);
        SpUtils.save(ctx, "asr-authcode-off-A1B2", "cached-code");
        t.initOffline_OfflineAuth("app1", "A1B2", "en-US", events);
        assertEquals("onSuccess", events.next("on", 30));
        return t;
    }

    @Test
    public void fedAudioIsRecognised() throws Exception {
        Transcriber t = offline();
        JsonObject params = new JsonObject();
        params.addProperty("lang_type", "en-US");
        assertTrue(t.start(false, false, params).success());
        events.next("onStart", 5);
        byte[] pcm = Host.pcm("open the door please");
        for (int i = 0; i < pcm.length; i += 7680) {
            t.feed(java.util.Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 7680)), false);
        }
        t.feed(new byte[0], true);
        String result = events.next("onResult", 10);
        assertTrue(result, result.contains("\"result\":\"open the door please\""));
        events.next("onStop", 5);
    }
}
