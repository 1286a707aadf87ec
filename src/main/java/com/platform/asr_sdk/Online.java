/*
 * Runs one streaming recognition session over a WebSocket in online mode. init fetches a token
 * through Auth and reports success or failure to an InitListener. start opens a WsClient with
 * bearer, SDK, OS and device-id headers, sets params and type, and starts recognition. feed
 * streams audio, and stop, asrSentenceEnd and asrSpeakerStart send control messages, while results
 * and closes flow back through StartListener.
 */
package com.platform.asr_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.platform.asr_sdk.auth.Auth;

import java.util.HashMap;

class Online {
    private String appId;
    private String appSecret;
    private String token;

    /**
     * Set by start and cleared to null from the socket's close callback on code 1006, which is why
     * the methods below copy it to a local before using it.
     */
    private WsClient client;

    Online() {
    }

    /**
     * The listener is called from the Auth callback; on success this happens after the token field
     * has been set.
     */
    void init(Context context, String appId, String appSecret, Online.InitListener listener) {
        this.appId = appId;
        this.appSecret = appSecret;
        new Auth(appId, appSecret).getToken(context, appId, appSecret, new Auth.Listener() {
            @Override
            public void onGetToken(String authCode) {
                token = authCode;
                listener.onInitSuccess();
            }

            @Override
            public void onError(String code, String msg) {
                listener.onInitFail(code,msg);
            }
        });
    }

    Errors.Err start(Context context, Asr.Type type, JsonObject params, StartListener listener) {
        // The bearer value is read from the value stored under "asr-token-" plus appId.
        String asrToken = SpUtils.getString(context, "asr-token-" + appId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + asrToken);
        headers.put("sdk", "android");
        headers.put("version", BuildConfig.VersionName);
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        // ANDROID_ID is the per-device identifier from Settings.Secure, sent as the device_id
        // header.
        headers.put("device_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        client = new WsClient(Constants.getws(), headers, new WsClient.Listener() {
            @Override
            public void onMessage(String msg) {
                listener.onMessage(msg);
            }

            @Override
            public void onError() {

            }

            @Override
            public void onClose(int code,String msg) {
                listener.onClose();
                if (code == 1006){
                    listener.onFailure();
                    client = null;
                }
            }
        });

        // A false result from the blocking connect or an interrupt of it returns
        // errNoInternetConnection.
        try {
            boolean success = client.connectBlocking();
            if(!success) return Errors.errNoInternetConnection;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return Errors.errNoInternetConnection;
        }
        // Params and type must be set before startAsr begins the session.
        client.setParams(params);
        client.setType(type);
        //开始识别
        client.startAsr();
        return Errors.success;
    }

    void feed(byte[] data) {
        // Read once: the socket thread clears the field when the connection drops.
        WsClient client = this.client;
        if (client != null && client.isOpen()) {
            // 语音输入
            client.send(data);
        }
    }

    void stop() {
        // Does nothing if start never ran or the connection closed with 1006.
        WsClient client = this.client;
        if (client != null) {
            client.stopAsr();
        }
    }

    void asrSentenceEnd() {
        System.out.println("Online.asrSentenceEnd");
        WsClient client = this.client;
        if (client == null) return;
        client.asrSentenceEnd();
    }

    void asrSpeakerStart(String speakerId) {
        System.out.println("Online.asrSpeakerStart");
        WsClient client = this.client;
        if (client == null) return;
        client.asrSpeakerStart(speakerId);
    }

    void releaseCurrent() {
    }
    void releaseAll() {
    }

    private boolean empty(String str) {
        return str == null || str.trim().isEmpty();
    }

    interface InitListener {
        void onInitSuccess();

        void onInitFail(String code,String msg);
    }

    interface StartListener {
        void onMessage(String result);
        void onClose();
        void onFailure();
    }
}
