// Stand-in for the vendor's cloud (token, activation, log upload and ASR WebSocket); see README.
package cloudstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

/**
 * Stand-in for the vendor's cloud: one process serving HTTPS and WSS for the hosts of Constants.
 * token: signs apps in from apps.properties; activation: a licence server, so it always refuses;
 * log upload: stores what it gets; ASR WebSocket: recognises the streamed audio with the engine
 * stand-in's pocketsphinx recogniser.
 *
 * Arguments: port, trust-store file to write, apps file, model root, upload folder.
 */
public class CloudServer extends Dispatcher {
    static final long TOKEN_SECONDS = 7 * 24 * 3600;
    static final String OK = "000000";

    private final Properties apps = new Properties();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final String modelRoot;
    private final File uploads;
    private final AtomicInteger uploadCount = new AtomicInteger();

    CloudServer(File appsFile, String modelRoot, File uploads) throws IOException {
        try (FileInputStream in = new FileInputStream(appsFile)) {
            apps.load(in);
        }
        this.modelRoot = modelRoot;
        this.uploads = uploads;
        String[] earlier = uploads.list();
        uploadCount.set(earlier == null ? 0 : earlier.length);
    }

    public static void main(String[] args) throws Exception {
        String[] hosts = {"api.voice.speech-partner.example", "api.tmp.asr-vendor.example", "api.asr-vendor.example", "localhost"};
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("asr cloud stand-in").addSubjectAlternativeName("127.0.0.1");
        for (String host : hosts) builder.addSubjectAlternativeName(host);
        HeldCertificate certificate = builder.build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud-stand-in", certificate.certificate());
        try (OutputStream out = new FileOutputStream(args[1])) {
            trust.store(out, "changeit".toCharArray());
        }
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new CloudServer(new File(args[2]), args[3], new File(args[4])));
        server.start(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        System.out.println("cloud stand-in listening on " + server.getPort());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        try {
            switch (path) {
                case "/platform/v1/auth/online/token":
                    return token(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
                case "/platform/v1/auth/online/activate":
                    return answer("110104", "Activation refused: this licence server grants no activation", JsonNull.INSTANCE);
                case "/platform/v1/monitor/error/push":
                    return upload(request);
                case "/v1/asr/ws":
                    return new MockResponse().withWebSocketUpgrade(new Session(request.getHeader("Authorization")));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return answer("100000", "Bad Request: " + e, JsonNull.INSTANCE);
        }
    }

    private static MockResponse answer(String status, String message, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("message", message);
        body.add("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private MockResponse token(JsonObject body) throws Exception {
        String appId = body.get("app_id").getAsString();
        String timestamp = body.get("timestamp").getAsString();
        String secret = apps.getProperty(appId);
        if (secret == null) {
            return answer("10002", "Unknown app_id", JsonNull.INSTANCE);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String plaintext = "app_id=" + appId + "&secret=" + secret + "&timestamp=" + timestamp;
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(body.get("signature").getAsString())) {
            return answer("10001", "Signature does not match", JsonNull.INSTANCE);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiration = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        tokens.put(token, expiration);
        JsonObject data = new JsonObject();
        data.addProperty("app_id", appId);
        data.addProperty("token", token);
        data.addProperty("expiration_time", expiration);
        return answer(OK, "success", data);
    }

    /** Stores each upload as upload-N/fields.json and upload-N/<file name>. */
    private MockResponse upload(RecordedRequest request) throws IOException {
        MediaType type = MediaType.get(request.getHeader("Content-Type"));
        File dir = new File(uploads, "upload-" + uploadCount.incrementAndGet());
        dir.mkdirs();
        JsonObject fields = new JsonObject();
        try (MultipartReader reader = new MultipartReader(request.getBody(), type.parameter("boundary"))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                if (disposition.contains("filename=")) {
                    try (OutputStream out = new FileOutputStream(new File(dir, disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1")))) {
                        out.write(part.body().readByteArray());
                    }
                } else {
                    fields.addProperty(name, part.body().readUtf8());
                }
            }
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "fields.json"))) {
            out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
        }
        return answer(OK, "success", JsonNull.INSTANCE);
    }

    /** One recognition over one WebSocket. */
    private class Session extends WebSocketListener {
        private final String authorization;
        private String namespace = "SpeechTranscriber";
        private String prefix = "Transcription";
        private String taskId = "";
        private String speakerId = "";
        private boolean intermediate;
        private long handle;
        private int index;
        private String partial = "";
        private final StringBuilder all = new StringBuilder();

        Session(String authorization) {
            this.authorization = authorization == null ? "" : authorization;
        }

        private void send(WebSocket socket, String name, String status, String statusText, JsonObject payload) {
            JsonObject header = new JsonObject();
            header.addProperty("namespace", namespace);
            header.addProperty("name", name);
            header.addProperty("status", status);
            header.addProperty("status_text", statusText);
            header.addProperty("task_id", taskId);
            JsonObject event = new JsonObject();
            event.add("header", header);
            event.add("payload", payload);
            socket.send(event.toString());
        }

        private JsonObject result(String text) {
            JsonObject payload = new JsonObject();
            payload.addProperty("index", index);
            payload.addProperty("result", text);
            payload.addProperty("speaker_id", speakerId);
            return payload;
        }

        private void sentenceEnd(WebSocket socket) {
            String text = Recognition.sentence(handle);
            partial = "";
            if (text.isEmpty()) return;
            all.append(all.length() == 0 ? "" : " ").append(text);
            send(socket, "SentenceEnd", OK, "success", result(text));
            index++;
        }

        @Override
        public synchronized void onMessage(WebSocket socket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            JsonObject header = message.getAsJsonObject("header");
            String name = header.get("name").getAsString();
            if (name.startsWith("Start")) {
                namespace = header.has("namespace") ? header.get("namespace").getAsString() : namespace;
                prefix = "StartRecognition".equals(name) ? "Recognition" : "Transcription";
                taskId = header.has("task_id") ? header.get("task_id").getAsString() : UUID.randomUUID().toString();
                String token = authorization.replaceFirst("^Bearer ", "");
                Long expiry = tokens.get(token);
                if (expiry == null || expiry <= System.currentTimeMillis() / 1000) {
                    send(socket, "Error", "110003", "Token Invalid Or Expired", new JsonObject());
                    socket.close(1000, "token");
                    return;
                }
                JsonObject payload = message.has("payload") ? message.getAsJsonObject("payload") : new JsonObject();
                String lang = payload.has("lang_type") ? payload.get("lang_type").getAsString() : "";
                intermediate = payload.has("enable_intermediate_result") && payload.get("enable_intermediate_result").getAsBoolean();
                handle = Recognition.open(modelRoot + "/model/asr/" + lang + "/config");
                if (handle == 0) {
                    send(socket, "TaskFailed", "240001", "No model for lang_type " + lang, new JsonObject());
                    socket.close(1000, "failed");
                    return;
                }
                send(socket, prefix + "Started", OK, "success", new JsonObject());
            } else if (handle == 0 || !header.has("task_id") || !taskId.equals(header.get("task_id").getAsString())) {
                return; // a command reaches the running task only through its task_id
            } else if ("SentenceEnd".equals(name)) {
                sentenceEnd(socket);
            } else if ("SpeakerStart".equals(name)) {
                speakerId = message.getAsJsonObject("payload").get("speaker_id").getAsString();
            } else if (name.startsWith("Stop")) {
                sentenceEnd(socket);
                send(socket, prefix + "Completed", OK, "success", result(all.toString()));
                Recognition.close(handle);
                handle = 0;
                socket.close(1000, "completed");
            }
        }

        @Override
        public synchronized void onMessage(WebSocket socket, ByteString bytes) {
            if (handle == 0) return;
            String text = Recognition.process(handle, bytes.toByteArray());
            if (intermediate && !text.isEmpty() && !text.equals(partial)) {
                partial = text;
                send(socket, prefix + "ResultChanged", OK, "success", result(text));
            }
        }

        @Override
        public synchronized void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public synchronized void onClosed(WebSocket socket, int code, String reason) {
            if (handle != 0) Recognition.close(handle);
            handle = 0;
        }

        @Override
        public synchronized void onFailure(WebSocket socket, Throwable t, Response response) {
            onClosed(socket, 1006, "failure");
        }
    }
}
