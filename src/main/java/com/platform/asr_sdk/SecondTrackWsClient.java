/*
 * Drives a speech task over a plain WebSocket by sending JSON commands that share one task id, and
 * passes every server message, close and error to a listener. setType and setParams must come
 * first. startAsr then reads the stored params, builds the start payload and creates the task id,
 * and stopAsr, asrSentenceEnd and asrSpeakerStart reuse that id. Each command is sent only while
 * the socket is open and is otherwise dropped without notice.
 */
package com.platform.asr_sdk;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

class SecondTrackWsClient extends WebSocketClient {
    private Asr.Type type;
    private final Listener listener;
    /**
     * Starts empty; startAsr reads fixed keys from it, so setParams must supply them first.
     */
    private JsonObject params = new JsonObject();
    private String taskId;


    public SecondTrackWsClient(String url, HashMap<String, String> header, Listener listener) {
        super(URI.create(url), header);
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
        listener.onClose(code, reason);
    }

    @Override
    public void onError(Exception ex) {
        // The exception is printed here and not passed on; the listener only learns that an error
        // happened.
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

        JsonObject payload = new JsonObject();
        // The language and the format are fixed here and not taken from params.
        payload.addProperty("lang_type", "en-US");
        //pcm
        payload.addProperty("format", "pcm");
        // Every key read below must be present in params, optional ids included as empty strings:
        // JsonObject.get returns null for a missing key and the getAs call then throws.
        payload.addProperty("sample_rate", params.get("sample_rate").getAsInt());
        payload.addProperty("field", params.get("field").getAsString());
        String audio_url = params.get("audio_url").getAsString();
        // An empty audio_url, forbidden id, hotwords id or correction id leaves that field out of
        // the payload.
        if(!audio_url.isEmpty())
            payload.addProperty("audio_url", params.get("audio_url").getAsString());

        payload.addProperty("enable_intermediate_result", params.get("enable_intermediate_result").getAsBoolean());
        payload.addProperty("enable_punctuation_prediction", params.get("enable_punctuation_prediction").getAsBoolean());
        payload.addProperty("enable_inverse_text_normalization", params.get("enable_inverse_text_normalization").getAsBoolean());
        payload.addProperty("max_sentence_silence", params.get("max_sentence_silence").getAsInt());
        payload.addProperty("enable_modal_particle_filter", params.get("enable_modal_particle_filter").getAsBoolean());

        String correction_words_id = params.get("correction_words_id").getAsString();
        String hotwords_id = params.get("hotwords_id").getAsString();
        float hotwords_weight = params.get("hotwords_weight").getAsFloat();
        String forbidden_words_id = params.get("forbidden_words_id").getAsString();
        if(!forbidden_words_id.isEmpty())
            payload.addProperty("forbidden_words_id", forbidden_words_id);
        // The weight is sent only alongside a non-empty hotwords id, though it is read
        // unconditionally above.
        if(!hotwords_id.isEmpty()) {
            payload.addProperty("hotwords_id", hotwords_id);
            payload.addProperty("hotwords_weight", hotwords_weight);
        }
        if(!correction_words_id.isEmpty())
            payload.addProperty("correction_words_id", correction_words_id);

        payload.addProperty("enable_words", params.get("enable_words").getAsBoolean());


        JsonObject header = new JsonObject();
        // A type other than the two handled leaves the header with only task_id.
        if (type == Asr.Type.TRANSCRIBER) {
            header.addProperty("namespace", "SpeechTranscriber");
            header.addProperty("name", "StartTranscription");
        } else if (type == Asr.Type.RECOGNIZER) {
            header.addProperty("namespace", "SpeechRecognizer");
            header.addProperty("name", "StartRecognition");
        }

        // A new id is made on every start and the other commands copy it, so before the first
        // startAsr they send a null task_id.
        taskId = UUID.randomUUID().toString();
        header.addProperty("task_id", taskId);
        asrParams.add("payload", payload);
        asrParams.add("header", header);

        String message = asrParams.toString();
        System.out.println("json = "+ message);
        // The message is built and logged even when the socket is closed; skipping send avoids the
        // library's exception for sending on a closed connection.
        if (!isOpen()) {
            System.out.println("socket closed,return....");
            return;
        }
        send(message);
    }

    public void stopAsr() {
        JsonObject asrParams = new JsonObject();
        JsonObject header = new JsonObject();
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
        // Only a transcriber task gets SentenceEnd or SpeakerStart; for a recognizer, both methods
        // send nothing.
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
