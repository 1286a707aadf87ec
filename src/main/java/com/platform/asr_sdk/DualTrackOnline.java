/*
 * Runs two parallel streaming recognition sessions over separate WebSocket connections, one for
 * each audio track, for a single caller. init obtains a token through Auth and reports the outcome
 * to an InitListener. start opens both sockets with the same headers, and it configures and starts
 * the first session before it connects the second. Audio goes to the first stream through feed and
 * to the second through feed2, and results come back through StartListener.onMessage and
 * onMessage2. stop, asrSentenceEnd and asrSpeakerStart forward control messages to whichever
 * clients are still set.
 */
package com.platform.asr_sdk;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;
import com.platform.asr_sdk.auth.Auth;

import java.util.HashMap;

class DualTrackOnline {
    private String appId;
    private String appSecret;
    private String token;

    /**
     * start sets each client field. Each field is cleared to null by its own close callback on
     * code 1006, after which the feed, stop and control methods skip that stream.
     */
    private WsClient client;
    private SecondTrackWsClient client2;


    DualTrackOnline() {
    }

    /**
     * Stores the credentials and asks Auth for a token. The listener is called from the Auth
     * callback: success comes after the token field is set, and failure passes on Auth's code and
     * message.
     */
    void init(Context context, String appId, String appSecret, DualTrackOnline.InitListener listener) {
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

        // The bearer value comes from the value stored under "asr-token-" plus appId, not from the
        // token field.
        String asrToken = SpUtils.getString(context, "asr-token-" + appId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + asrToken);
        headers.put("sdk", "android");
        headers.put("version", BuildConfig.VersionName);
        headers.put("os", "Android " + Build.VERSION.RELEASE);

        client = new WsClient(Constants.getws(), headers, new WsClient.Listener() {
            @Override
            public void onMessage(String msg) {
                System.out.println("msg111111111 = " + msg);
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

        try {
            // connectBlocking waits for the handshake. A false result or an interrupt ends start
            // with errNoInternetConnection before any parameters are sent.
            boolean success = client.connectBlocking();
            if(!success) return Errors.errNoInternetConnection;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return Errors.errNoInternetConnection;
        }
        // Params and type must be set before startAsr, which begins the session on the first
        // connection using the caller's params.
        client.setParams(params);
        client.setType(type);
        //开始识别
        client.startAsr();

        // Created only after the first stream has started, so a failed second connect closes the
        // first stream before the error is returned.
        client2 = new SecondTrackWsClient(Constants.getws(), headers, new SecondTrackWsClient.Listener() {
            @Override
            public void onMessage(String msg) {
                System.out.println("msg222222222 = " + msg);
                listener.onMessage2(msg);

            }

            @Override
            public void onError() {

            }

            @Override
            public void onClose(int code,String msg) {
                listener.onClose();

                if (code == 1006){
                    listener.onFailure();
                    client2 = null;
                }
            }
        });

        try {
            boolean success = client2.connectBlocking();
            if(!success) {
                client.close();
                return Errors.errNoInternetConnection;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            client.close();
            return Errors.errNoInternetConnection;
        }
        // The second stream gets its own copy of params, so the caller's object is left as it is.
        params = params.deepCopy();
        params.addProperty("format", "pcm");
        client2.setParams(params);
        client2.setType(type);
        //开始识别
        client2.startAsr();
        return Errors.success;
    }

    /**
     * Audio is sent only while the first client exists and its socket is open; otherwise the chunk
     * is dropped without notice.
     */
    void feed(byte[] data) {
        if (client != null && client.isOpen()) {
            // 语音输入
            System.out.println("client1 = " + data.length);
            client.send(data);
        }
    }

    void feed2(byte[] data) {
        if (client2 != null && client2.isOpen()) {
            // 语音输入
            System.out.println("client2 = " + data.length);
            client2.send(data);
        }
    }

    void stop() {
        if (client != null) {
            client.stopAsr();
        }
        if (client2 != null) {
            client2.stopAsr();
        }
    }

    /**
     * Sends the sentence-end message only when both clients are set; if either stream has been
     * dropped, neither stream receives it.
     */
    void asrSentenceEnd() {
        System.out.println("Online.asrSentenceEnd");
        if (client == null) return;
        if (client2 == null) return;
        client.asrSentenceEnd();
        client2.asrSentenceEnd();
    }

    /**
     * Unlike asrSentenceEnd, the first stream still gets the speaker message when the second
     * client is null.
     */
    void asrSpeakerStart(String speakerId) {
        System.out.println("Online.asrSpeakerStart");
        if (client == null) return;
        client.asrSpeakerStart(speakerId);

        if (client2 == null) return;
        client2.asrSpeakerStart(speakerId);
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
        void onMessage2(String result);
        void onClose();
        void onFailure();
    }
}
