/*
 * Drives a speech task over a TLS WebSocket using the same command set as the plain client. Its
 * socket comes from an SSL context built on the platform's default certificate store, and its
 * start command carries the caller's params object unchanged as the payload. setType and setParams
 * must come first, and startAsr creates the task id that the stop, sentence-end and speaker-start
 * messages reuse. Server messages, closes and errors go to the listener, and every command is
 * dropped when the socket is not open.
 */
package com.platform.asr_sdk;

import com.google.gson.JsonObject;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

class WsClient extends WebSocketClient {
    private Asr.Type type;
    private final Listener listener;
    private JsonObject params = new JsonObject();
    private String taskId;

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            // A new context is built on each call around the cached trust manager; any setup
            // failure becomes an unchecked exception, so the constructor throws.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{getTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Cached after the first successful lookup; a lookup that finds no X509 manager leaves it
     * null, and the next call searches again.
     */
    private static X509TrustManager manager;

    // Uses the platform's default certificate validation.
    public static X509TrustManager getTrustManager() {
        if (null == manager) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        manager = (X509TrustManager) trustManager;
                        break;
                    }
                }
            } catch (GeneralSecurityException ex) {
                throw new RuntimeException(ex);
            }
        }
        return manager;
    }

    public WsClient(String url, HashMap<String, String> header, Listener listener) {
        super(URI.create(url), header);
        // Installed in the constructor so that every later connect uses TLS.
        setSocketFactory(getSSLSocketFactory());
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake data) {

    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
            // The remote flag is dropped, so the listener cannot tell which side closed the
            // connection.
            listener.onClose(code, reason);
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
        listener.onError();
    }

    void setParams(JsonObject params) {
        this.params = params;
    }

    void setType(Asr.Type type) {
        this.type = type;
    }

    void startAsr() {
        JsonObject asrParams = new JsonObject();
        JsonObject header = new JsonObject();
        if (type == Asr.Type.TRANSCRIBER) {
            header.addProperty("namespace", "SpeechTranscriber");
            header.addProperty("name", "StartTranscription");
        } else if (type == Asr.Type.RECOGNIZER) {
            header.addProperty("namespace", "SpeechRecognizer");
            header.addProperty("name", "StartRecognition");
        }

        // A new id is made on every start and the later commands reuse it, so startAsr must run
        // before them.
        taskId = UUID.randomUUID().toString();
        header.addProperty("task_id", taskId);

        // The whole params object becomes the payload as it is, so its keys reach the server
        // unchanged, and it must be set before this call.
        asrParams.add("payload", params);
        asrParams.add("header", header);

        String message = asrParams.toString();
        // The message is built even when the socket is closed; skipping send avoids the library's
        // exception for a closed connection, and the command is lost.
        if (!isOpen()) {
            System.out.println("socket closed,return....");
            return;
        }
        send(message);
    }

    public void stopAsr() {
        JsonObject asrParams = new JsonObject();
        JsonObject header = new JsonObject();
        // Other types leave the header with only task_id, which is null if startAsr never ran.
        if (type == Asr.Type.TRANSCRIBER) {
            header.addProperty("namespace", "SpeechTranscriber");
            header.addProperty("name", "StopTranscription");
        } else if (type == Asr.Type.RECOGNIZER) {
            header.addProperty("namespace", "SpeechRecognizer");
            header.addProperty("name", "StopRecognition");
        }
        header.addProperty("task_id", taskId);
        asrParams.add("header", header);

        String message = asrParams.toString();
        if (!isOpen()) {
            return;
        }
        send(message);
    }

    public void asrSentenceEnd() {
        JsonObject asrParams = new JsonObject();
        JsonObject header = new JsonObject();
        // Only transcriber tasks send these two commands; for a recognizer, nothing is sent.
        if (type == Asr.Type.TRANSCRIBER) {
            header.addProperty("namespace", "SpeechTranscriber");
            header.addProperty("name", "SentenceEnd");
            header.addProperty("task_id", taskId);
            asrParams.add("header", header);

            String message = asrParams.toString();
            if (!isOpen()) {
                return;
            }
            send(message);
        }
    }

    public void asrSpeakerStart(String speakerName) {
        JsonObject asrParams = new JsonObject();
        JsonObject header = new JsonObject();
        JsonObject payload = new JsonObject();
        if (type == Asr.Type.TRANSCRIBER) {
            header.addProperty("namespace", "SpeechTranscriber");
            header.addProperty("name", "SpeakerStart");
            header.addProperty("task_id", taskId);
            payload.addProperty("speaker_id", speakerName);
            asrParams.add("header", header);
            asrParams.add("payload", payload);

            String message = asrParams.toString();
            if (!isOpen()) {
                return;
            }
            send(message);
        }
    }

    interface Listener {
        void onClose(int code, String reason);

        void onMessage(String msg);

        void onError();
    }
}
