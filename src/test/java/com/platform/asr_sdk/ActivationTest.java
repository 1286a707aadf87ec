/*
 * Checks the four offline activation entry points of Transcriber under Robolectric: refusal
 * without a cached code, online activation's need for a network, model loading once a code is
 * cached through SpUtils, and refusal of empty fields or a missing listener. Each Transcriber is
 * made ready by Host.ready, and one Host.Events serves as both its set-up listener and every init
 * listener, recording callbacks as lines like "onFail code-msg". Models are released after each
 * test.
 */
package com.platform.asr_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final Host.Events events = new Host.Events();
    private Context ctx;

    @After
    public void release() {
        Host.releaseModels();
    }

    /**
     * Every test here passes false, so only local checks or cached codes can lead to success.
     */
    private Transcriber transcriber(boolean network) throws Exception {
        ctx = Host.device(network);
        return Host.ready(new Transcriber(ctx, events), events);
    }

    @Test
    public void offlineCodesAreRefusedWithoutACachedCode() throws Exception {
        Transcriber t = transcriber(false);
        t.initOffline_OfflineAuth("app1", "NEW-CODE", "en-US", events);
        assertEquals("onFail 110101-Invalid Activation Code", events.next("onFail", 10));
        // Earlier lines are cleared so the full-list comparison below sees only this call's
        // callbacks.
        events.lines.clear();
        t.initOffline_OfflineFileAuth("app1", "NEW-CODE", "en-US", events);
        // File activation reports two failures in turn: the invalid code, then the initialization
        // failure.
        assertEquals("[onFail 110101-Invalid Activation Code, onFail 140001-Initialization Failed:asr unauthorized]", events.lines.toString());
        // After failed activation, start returns errOfflineModelNotLoaded instead of starting.
        assertEquals(Errors.errOfflineModelNotLoaded, t.start(false, false, Host.params()));
    }

    @Test
    public void onlineActivationNeedsTheNetwork() throws Exception {
        Transcriber t = transcriber(false);
        t.initOffline_OnlineAuth("key1", "en-US", events);
        assertEquals("onFail 120003-No Network Connection", events.next("onFail", 10));
        t.initOffline_OnlineDeviceIdAuth("key1", "en-US", "device-9", events);
        assertEquals("onFail 120003-No Network Connection", events.next("onFail", 10));
    }

    @Test
    public void cachedCodesLoadTheModel() throws Exception {
        Transcriber t = transcriber(false);
        // Offline codes are cached under "asr-authcode-off-" plus the code; here "CODE" gives
        // "asr-authcode-off-CODE".
        SpUtils.save(ctx, "asr-authcode-off-CODE", "cached-offline");
        events.lines.clear();
        t.initOffline_OfflineAuth("app1", "CODE", "fr-FR", events);
        // The cached code gets past activation, but no fr-FR model is found, so init fails at
        // loading.
        assertEquals("[onFail 140001-Initialization Failed:fr-FR Model file not found]", events.lines.toString());
        events.lines.clear();
        // Online codes are keyed by language then key, e.g. "en-US" and "key1" give
        // "asr-authcode-on-en-USkey1"; the device-id form appends the id.
        SpUtils.save(ctx, "asr-authcode-on-en-USkey1", "cached-online");
        t.initOffline_OnlineAuth("key1", "en-US", events);
        assertEquals("onSuccess", events.next("on", 30));
        SpUtils.save(ctx, "asr-authcode-on-en-USkey1device-9", "cached-online");
        t.initOffline_OnlineDeviceIdAuth("key1", "en-US", "device-9", events);
        assertEquals("onSuccess", events.next("on", 30));
        SpUtils.save(ctx, "asr-authcode-off-CODE", "cached-offline");
        t.initOffline_OfflineFileAuth("app1", "CODE", "en-US", events);
        assertEquals("onSuccess", events.next("on", 30));
        // With a model loaded, offline start succeeds.
        assertTrue(t.start(false, false, Host.params()).success());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        Transcriber t = transcriber(false);
        // A whitespace-only key counts as empty and is reported with the app id/secret message.
        t.initOffline_OnlineAuth(" ", "en-US", events);
        assertEquals("onFail 140004-APP ID/APP Secret Cannot Be Null", events.next("onFail", 5));
        t.initOffline_OnlineDeviceIdAuth("key1", "", "d", events);
        assertEquals("onFail 200000-lang_type Invalid Parameter", events.next("onFail", 5));
        t.initOffline_OfflineAuth("app1", "CODE", "", events);
        assertEquals("onFail 200000-Invalid Parameter:The authorized language cannot be empty", events.next("onFail", 5));
        t.initOffline_OfflineFileAuth("app1", "", "en-US", events);
        assertEquals("onFail 200000-Invalid Parameter:The offline authorization code cannot be empty", events.next("onFail", 5));
        // Not passed through Host.ready and given no listener, so the init fails with 140005 even
        // though every field is valid.
        Transcriber noListener = new Transcriber(ctx, events);
        noListener.initOffline_OfflineAuth("app1", "CODE", "en-US", events);
        assertEquals("onFail 140005-Listener is null, please call setListener method first", events.next("onFail", 10));
    }

}
