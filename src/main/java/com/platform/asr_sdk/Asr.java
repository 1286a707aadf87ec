/*
 * Wraps online and offline speech recognition engines behind one object that takes audio,
 * normalises engine output and reports it through a single Listener. Audio arrives in one of three
 * ways: from the Recorder when autoRecording is set, from the caller through feed, or from a file,
 * stream or byte array through startPath and openFile. Each source ends up in feed, which sends
 * chunks to Online or Offline according to params.onlineAsr. The expected order is setListener,
 * then one of the init methods, then a start call, then feed and stop. Across these calls the
 * class shares params, taskId, startCalled, startSuccess and the optional saved-audio stream os
 * with its pcmFile.
 */
package com.platform.asr_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.app.ActivityCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.platform.asr_sdk.auth.Auth;
import com.platform.asr_sdk.webrtc.WebRtcUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

import static com.platform.asr_sdk.Errors.errEmptyAppIdAppSecret;
import static com.platform.asr_sdk.Errors.errEmptyNumNull;
import static com.platform.asr_sdk.Errors.errLackRecordingPermission;
import static com.platform.asr_sdk.Errors.errLangNotAuth;
import static com.platform.asr_sdk.Errors.errNullInitListener;
import static com.platform.asr_sdk.Errors.errNullListener;
import static com.platform.asr_sdk.Errors.errOfflineResetSessionFail;
import static com.platform.asr_sdk.Errors.errParams;
import static com.platform.asr_sdk.Errors.errParams1;
import static com.platform.asr_sdk.Errors.errParams2;
import static com.platform.asr_sdk.Errors.errRecorderUninit;
import static com.platform.asr_sdk.Errors.errWsConnFail;
import static com.platform.asr_sdk.Errors.newErr;

/**
 * Usually reached through getInstance, but the constructor is public too. Every callback, error
 * and warning goes to the one Listener set by setListener.
 */
public class Asr implements BaseAsr {

    public static final String VERSION = "1.0.2.0";

    /**
     * Upper bound in milliseconds for RECOGNIZER audio on the offline path. At 32 bytes per
     * millisecond this is 1,920,000 bytes.
     */
    private static final int MAX_LEN_IN_MS = 60000;

    /**
     * The context is used for storage directories, the permission checks, SpUtils token lookups
     * and every AsrLog call.
     */
    private final Context context;
    /**
     * Only one of online and offline serves a session, chosen by params.onlineAsr. dualTrackOnline
     * is also called whenever dualTrack is true.
     */
    private final Online online = new Online();
    private final DualTrackOnline dualTrackOnline = new DualTrackOnline();
    private final Offline offline = new Offline();
    private Listener listener;
    private boolean fileCopied;
    /**
     * Set by the online onClose callback. While it is true, the next recorder chunk stops the
     * recorder in place of being sent.
     */
    private boolean closed;        // 识别到close
    /**
     * Counts bytes fed to the offline engine since the last reset. feed compares it against
     * MAX_LEN_IN_MS for RECOGNIZER sessions.
     */
    private int totalLen;          // 识别超过60s
    /**
     * Once set, feed drops every chunk until reset() clears it at the next start.
     */
    private boolean audioTooLong;  // 识别超过60s

    SetupListener setupListener;
    public void setFileCopied(boolean fileCopied) {
        this.fileCopied = fileCopied;
    }

    public boolean isFileCopied() {
        return fileCopied;
    }


    /**
     * Static and shared by all instances. When empty, finsh looks for models under the external
     * files directory.
     */
    public static String modelPath = "";
    /**
     * Set true by the recorder's onStart callback and cleared when a session stops, completes or
     * fails. While it is true, start returns success at once without opening a new session.
     */
    public boolean startCalled = false;


    private boolean dualTrack = false;
    private String lang;

    private static Asr instance;
    /**
     * Gates the offline path. feed drops chunks while it is false. It turns false after a failed
     * offline.start or offline.feed, so the error is reported once, and after a stop result, so
     * offline.stop is not sent twice.
     */
    private boolean startSuccess = true;
    private boolean started1 = false;

    private boolean started2 = false;
    /**
     * pcmFile is the raw audio file for the current session when SaveAudio is on. stopSaveAudio
     * turns it into a .wav and deletes it.
     */
    private File pcmFile;
    private File pcmFile1;
    public boolean SaveAudio = false;

    /**
     * type is passed to online.start and to every log call. RECOGNIZER also turns on the 60-second
     * cap in feed's offline branch.
     */
    public enum Type {
        RECOGNIZER, TRANSCRIBER
    }

    Type type = Type.TRANSCRIBER;
    private String appId;
    private String appSecret;
    private String taskId;

    /**
     * Per-session settings copied from the request JSON by start, startPath and openFile. feed,
     * the result builders and the log calls read them later. Any field a given start method does
     * not set keeps its value from the previous session.
     */
    static class Params {
        String langType;
        boolean enableWords;
        boolean enableIntermediateResult;
        boolean enablePunctuationPrediction;
        boolean enableInverseTextNormalization;
        boolean maxSentenceSilence;
        boolean autoRecording;
        boolean onlineAsr;
        String format = "pcm";
        int sampleRate = 16000;

        /**
         * Copied into every offline result as speakerId. speakerStart replaces it once the engine
         * reports its last packet.
         */
        String speakerId = "";

        boolean isNoise = false;


        public String getLangType() {
            return langType;
        }

        public void setLangType(String langType) {
            this.langType = langType;
        }
    }

    private Params params = new Params();

    /**
     * Creates the instance on the first call only. Later calls return that instance and ignore
     * both arguments, so the first context and setupListener stay in use.
     */
    public static Asr getInstance(Context context,SetupListener setupListener) {
        if (instance == null) {
            instance = new Asr(context,setupListener);
        }
        return instance;
    }

    /**
     * Returns the latest task id. Each init and start call replaces it with a new UUID, and result
     * messages later overwrite it with the uuid or task_id they carry.
     */
    private String getTaskId() {
        return taskId;
    }


    /**
     * Runs in this order: upload logs, create asrCache, prune old audio files, then check free
     * space. With less than 100,000,000 bytes free it reports errEmptyNumNull and returns without
     * running SetupTask, so the object exists but setup never ran.
     */
    public Asr(final Context context,SetupListener setupListener) {
        this.context = context;
        AsrLog.uploadLog(context);
        asrCacheDir = new File(context.getExternalFilesDir(null), "asrCache");
        // mkdirs runs before clearAudioFiles so the asrCache listing can succeed on the first run.
        asrCacheDir.mkdirs();
        asrCacheFile = new File(asrCacheDir, "asr.cache");
        clearAudioFiles();
        // 检测空间
        if (getFreeSpace() < 100000000) {
            setupListener.onFinish(errEmptyNumNull.getCode(), errEmptyNumNull.getMsg());
            return;
        }
        new SetupTask(context, setupListener, this).execute();
        System.out.println(JNI.getVersion());
    }
    /**
     * Measures the data partition, not the external files directory where audio is stored. For
     * example, 25,000 available blocks of 4096 bytes give 102,400,000 bytes, just above the
     * constructor's threshold.
     */
    private long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize; // in bytes
    }

    @Override
    public void initRecorder() {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            // 未开麦克风权限
            onErrorOnline(errLackRecordingPermission);
        }
        recorder = new Recorder(context, false);
    }

    @Override
    public void initRecorder(boolean audioEffects) {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            // 未开麦克风权限
            onErrorOnline(errLackRecordingPermission);
        }
        recorder = new Recorder(context, audioEffects);
    }

    /**
     * 事件接收器
     *
     * @param listener listener
     */
    @Override
    public void setListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener不能为空");
        }
        this.listener = listener;
    }

    /**
     * 在线识别的鉴权
     */
    @Override
    public void initOnline(String appIdParam, String appSecretParam, InitListener initListener) {
        appId = appIdParam;
        appSecret = appSecretParam;
        taskId = UUID.randomUUID().toString();
        if (initListener == null) {
            System.err.println(errNullInitListener);
            logOnlineError(errNullInitListener);
            return;
        }
        if (listener == null) {
            initListener.onFail(errNullListener);
            logOnlineError(errNullListener);
            return;
        }
        if (empty(appId) || empty(appSecret)) {
            initListener.onFail(errEmptyAppIdAppSecret);
            logOnlineError(errEmptyAppIdAppSecret);
            return;
        }

        online.init(context, appIdParam, appSecretParam, new Online.InitListener() {
            @Override
            public void onInitSuccess() {
                initListener.onSuccess();
            }

            @Override
            public void onInitFail(String code, String msg) {
                initListener.onFail(newErr(code, msg));
                logOnlineError(newErr(code, msg));
            }
        });
        if (dualTrack) {
            dualTrackOnline.init(context, appIdParam, appSecretParam, new DualTrackOnline.InitListener() {
                @Override
                public void onInitSuccess() {
                    initListener.onSuccess();
                }

                @Override
                public void onInitFail(String code, String msg) {
                    initListener.onFail(newErr(code, msg));
                    logOnlineError(newErr(code, msg));
                }
            });
        }
    }


    /**
     * True after an init that authenticates offline use online, false after the
     * offline-authorisation inits. It is passed to the offline log calls.
     */
    private boolean offInit;

    /**
     * 离线识别的鉴权
     */
    @Override
    public void initOffline_OnlineAuth(String offLineKey, final String langTypes, InitListener initListener) {

        taskId = UUID.randomUUID().toString();
        offInit = true;

        if (initListener == null) {
            System.err.println(errNullInitListener);
            logOfflineError(errNullInitListener, "");
            return;
        }
        if (empty(offLineKey)) {
            initListener.onFail(errEmptyAppIdAppSecret);
            logOfflineError(errEmptyAppIdAppSecret, "");
            return;
        }
        if (listener == null) {
            initListener.onFail(errNullListener);
            logOfflineError(errNullListener, "");
            return;
        }
        if (empty(langTypes)) {
            // onErrorOffline has already called listener.onError, so this failure reaches both the
            // session listener and initListener.
            Errors.Err err = onErrorOffline(errParams.addMsgs("lang_type"));
            initListener.onFail(err);
            logOfflineError(err, "");
            return;
        }

        offline.onlineInit(context, offLineKey, langTypes, 16000, "", new Offline.InitListener() {
            @Override
            public void onInitSuccess() {
                initListener.onSuccess();
            }

            @Override
            public void onInitFail(Errors.Err err) {
                initListener.onFail(err);
                logOfflineError(err, "");
            }
        });
    }

    @Override
    public void initOffline_OnlineDeviceIdAuth(String offLineKey, final String langTypes, String deviceId, InitListener initListener) {

        taskId = UUID.randomUUID().toString();
        setMachine_id(deviceId);
        offInit = true;

        if (initListener == null) {
            System.err.println(errNullInitListener);
            logOfflineError(errNullInitListener, "");
            return;
        }
        if (empty(offLineKey)) {
            initListener.onFail(errEmptyAppIdAppSecret);
            logOfflineError(errEmptyAppIdAppSecret, "");
            return;
        }
        if (listener == null) {
            initListener.onFail(errNullListener);
            logOfflineError(errNullListener, "");
            return;
        }
        if (empty(langTypes)) {
            Errors.Err err = onErrorOffline(errParams.addMsgs("lang_type"));
            initListener.onFail(err);
            logOfflineError(err, "");
            return;
        }

        offline.onlineInit(context, offLineKey, langTypes, 16000, deviceId, new Offline.InitListener() {
            @Override
            public void onInitSuccess() {
                initListener.onSuccess();
            }

            @Override
            public void onInitFail(Errors.Err err) {
                initListener.onFail(err);
                logOfflineError(err, "");
            }
        });
    }

    @Override
    public void initOffline_OfflineAuth(String appIdParam, String authCode, String langTypes, InitListener initListener) {

        appId = appIdParam;
        taskId = UUID.randomUUID().toString();
        offInit = false;

        if (initListener == null) {
            System.err.println(errNullInitListener);
            logOfflineError(errNullInitListener, "");
            return;
        }
        if (listener == null) {
            initListener.onFail(errNullListener);
            logOfflineError(errNullListener, "");
            return;
        }
        if (empty(langTypes)) {
            Errors.Err err = onErrorOffline(errParams.addMsg("The authorized language cannot be empty"));
            initListener.onFail(err);
            logOfflineError(errParams.addMsg("The authorized language cannot be empty"), "");
            return;
        }
        if (empty(authCode)) {
            Errors.Err err = onErrorOffline(errParams.addMsg("The offline authorization code cannot be empty"));
            logOfflineError(errParams.addMsg("The offline authorization code cannot be empty"), "");
            initListener.onFail(err);
            return;
        }

        offline.offlineInit(context, langTypes, 16000, authCode, new Offline.InitListener() {
            @Override
            public void onInitSuccess() {
                initListener.onSuccess();
            }

            @Override
            public void onInitFail(Errors.Err err) {
                initListener.onFail(err);
                logOfflineError(err, "");
            }
        });
    }

    @Override
    public void initOffline_OfflineFileAuth(String appIdParam, String authCode, String langTypes, InitListener initListener) {
        appId = appIdParam;
        taskId = UUID.randomUUID().toString();
        offInit = false;

        if (initListener == null) {
            System.err.println(errNullInitListener);
            logOfflineError(errNullInitListener, "");
            return;
        }
        if (listener == null) {
            initListener.onFail(errNullListener);
            logOfflineError(errNullListener, "");
            return;
        }
        if (empty(langTypes)) {
            Errors.Err err = onErrorOffline(errParams.addMsg("The authorized language cannot be empty"));
            initListener.onFail(err);
            logOfflineError(errParams.addMsg("The authorized language cannot be empty"), "");
            return;
        }
        if (empty(authCode)) {
            Errors.Err err = onErrorOffline(errParams.addMsg("The offline authorization code cannot be empty"));
            logOfflineError(errParams.addMsg("The offline authorization code cannot be empty"), "");
            initListener.onFail(err);
            return;
        }

        offline.offlineFileInit(context, langTypes, 16000, authCode, new Offline.InitListener() {
            @Override
            public void onInitSuccess() {
                initListener.onSuccess();
            }

            @Override
            public void onInitFail(Errors.Err err) {
                initListener.onFail(err);
                logOfflineError(err, "");
            }
        });
    }

    /**
     * recorder1 and bufferSize are read by RecordThread, which computes bufferSize from
     * sampleRate.
     */
    private AudioRecord recorder1;
    private int bufferSize;
    /**
     * Set by start from sample_rate. startPath and openFile use a local variable instead and leave
     * this field unchanged.
     */
    int sampleRate = 16000;


    /**
     * os receives raw audio when SaveAudio is on. feed and the online recorder callback write to
     * it, and stopSaveAudio closes it and sets it to null.
     */
    private FileOutputStream os = null;
    private FileOutputStream os1 = null;

    /**
     * Holds the .wav copies made by stopSaveAudio and the files written by SaveThread.
     * clearAudioFiles prunes it.
     */
    private final File asrCacheDir;
    private final File asrCacheFile;
    /**
     * Recreated by each offlineStart with a random 32-character id and the language. SaveThread
     * later records its file path here.
     */
    private AsrCache asrCache;


    /**
     * Keeps the StringBuilder passed to initHotwords, so later reads see the caller's builder.
     */
    StringBuilder hotwords_id;

    /**
     * Created by initRecorder. Sessions with autoRecording call recorder.start and recorder.stop
     * on it.
     */
    private Recorder recorder;
    private boolean transcriberRecorder = false;
    private boolean recognizerRecorder = false;
    /**
     * Static flag written through proEnvironment and shared by every instance.
     */
    public static boolean pro_environment = true;

    long stopTime;

    @Override
    public Errors.Err start(boolean autoRecording, boolean onlineAsr, JsonObject params) {

        taskId = UUID.randomUUID().toString();
        System.out.println("startCalled：" + startCalled);
        // Blocks a second session while the recorder is running. The new taskId is already
        // assigned at this point.
        if (startCalled) {
            return Errors.success;
        }
        if (!params.has("lang_type")) {
            return onErrorOnline(errParams.addMsgs("lang_type"));
        }
        if (!params.has("sample_rate")) {
            params.addProperty("sample_rate", 16000);
        }
        String langType = params.get("lang_type").getAsString();
        // When sample_rate is not an integer, the property is reset to 16000 but the sampleRate
        // field keeps its previous value. That value is 16000 unless an earlier start changed it.
        try {//试图转换，如果出现异常，说明不能转为int
            sampleRate = params.get("sample_rate").getAsInt();
        } catch (Exception e) {
            params.addProperty("sample_rate", 16000);
            e.printStackTrace();
        }
        // A missing field property is chosen from the rate. With 16000 it becomes general, with
        // 8000 it becomes call-center, and any other rate, such as 44100, leaves field unset.
        if (sampleRate == 16000) {
            if (!params.has("field")) {
                params.addProperty("field", "general");
            }
        } else if (sampleRate == 8000) {
            if (!params.has("field")) {
                params.addProperty("field", "call-center");
            }
        }

        // Stored before branching, because feed, stop and the other public methods route by this
        // flag.
        this.params.onlineAsr = onlineAsr;

        // These defaults apply only to offline sessions. Online requests go out with only
        // sample_rate and field filled in. this.params.langType and the other copies below are
        // also set only here.
        if (!onlineAsr) {
            if (!params.has("format")) {
                params.addProperty("format", "pcm");
            }
            if (!params.has("enable_intermediate_result")) {
                params.addProperty("enable_intermediate_result", true);
            }
            if (!params.has("enable_modal_particle_filter")) {
                params.addProperty("enable_modal_particle_filter", true);
            }
            if (!params.has("enable_punctuation_prediction")) {
                params.addProperty("enable_punctuation_prediction", true);
            }
            if (!params.has("enable_inverse_text_normalization")) {
                params.addProperty("enable_inverse_text_normalization", true);
            }
            if (!params.has("max_sentence_silence")) {
                params.addProperty("max_sentence_silence", 450);
            }
            if (!params.has("enable_words")) {
                params.addProperty("enable_words", false);
            }
            if (!params.has("enable_save_log")) {
                params.addProperty("enable_save_log", false);
            }
            if (!params.has("max_suffix_silence")) {
                params.addProperty("max_suffix_silence", 0);
            }
            if (!params.has("gain")) {
                params.addProperty("gain", 1);
            }
            if (!params.has("hotwords_id")) {
                params.addProperty("hotwords_id", "");
            }
            if (!params.has("correction_words_id")) {
                params.addProperty("correction_words_id", "");
            }
            if (!params.has("forbidden_words_id")) {
                params.addProperty("forbidden_words_id", "");
            }
            if (!params.has("audio_url")) {
                params.addProperty("audio_url", "");
            }
            if (!params.has("hotwords_weight")) {
                params.addProperty("hotwords_weight", 0.4);
            }
            if (!params.has("connect_timeout")) {
                params.addProperty("connect_timeout", 0);
            }
            if (!params.has("is_noise")) {
                params.addProperty("is_noise", false);
            }

            // These values are read as supplied. offlineStart validates the JSON afterwards, but
            // it does not update this.params.
            boolean enableWords = params.get("enable_words").getAsBoolean();
            this.params.langType = langType;
            this.params.enableWords = enableWords;
            this.params.autoRecording = autoRecording;
            this.params.sampleRate = sampleRate;
            this.params.isNoise = params.get("is_noise").getAsBoolean();


        }
        // A value made only of whitespace counts as empty. For example, lang_type " " is rejected
        // here even though the has check passed.
        if (empty(langType)) {
            return onErrorOnline(errParams.addMsgs("lang_type"));
        }

        // Clears the 60-second state left by the previous session, so the new session starts with
        // totalLen 0.
        reset();
        Errors.Err err1;
        if (onlineAsr) {
            // An online start needs a non-empty token string stored in SpUtils under asr-token-
            // plus the appId. Without it the call fails with errLangNotAuth before any connection
            // is attempted.
            String tokenJson = SpUtils.getString(context, "asr-token-" + this.appId);
            if (tokenJson.isEmpty()) {
                onErrorOnline(errLangNotAuth);
                // 明确修改标记，虽然前面有可能也是false
                startCalled = false;
                return errLangNotAuth;
            }
            // An empty path and a null stream mean no file is streamed. Audio comes from the
            // recorder or from the caller's feed calls.
            err1 = onlineStart(autoRecording, params, "", null);
        } else {
            // 数据格式校验
            err1 = offlineStart(autoRecording, params);
        }
        // The Err from onlineStart or offlineStart is reported here, because onlineStart returns a
        // credentials error without notifying the listener.
        if (!err1.success()) {
            if (onlineAsr) {
                onErrorOnline(err1);
            } else {
                onErrorOffline(err1);
            }
        }
        return err1;
    }

    /**
     * Validates and repairs the offline parameters in place, sending a warning for each repair. It
     * then opens the saved-audio file, starts the engine, fills the session fields and, with
     * autoRecording, wires the recorder to feed.
     */
    private Errors.Err offlineStart(boolean autoRecording, JsonObject params) {
        // Only the exact strings true and false pass this check, and a JSON boolean reads as one
        // of them. A value such as 1 or True is replaced with false and errParams2 is reported.
        if (!params.get("enable_inverse_text_normalization").getAsString().equals("true") && !params.get("enable_inverse_text_normalization").getAsString().equals("false")) {
            onWarningOff(errParams2.addMsgs("enable_inverse_text_normalization"));
            params.addProperty("enable_inverse_text_normalization", false);
        }
        if (!params.get("enable_punctuation_prediction").getAsString().equals("true") && !params.get("enable_punctuation_prediction").getAsString().equals("false")) {
            onWarningOff(errParams2.addMsgs("enable_punctuation_prediction"));
            params.addProperty("enable_punctuation_prediction", false);
        }
        if (!params.get("enable_intermediate_result").getAsString().equals("true") && !params.get("enable_intermediate_result").getAsString().equals("false")) {
            onWarningOff(errParams2.addMsgs("enable_intermediate_result"));
            params.addProperty("enable_intermediate_result", false);
        }
        if (!params.get("enable_modal_particle_filter").getAsString().equals("true") && !params.get("enable_modal_particle_filter").getAsString().equals("false")) {
            onWarningOff(errParams2.addMsgs("enable_modal_particle_filter"));
            params.addProperty("enable_modal_particle_filter", false);
        }
        if (!params.get("enable_words").getAsString().equals("true") && !params.get("enable_words").getAsString().equals("false")) {
            onWarningOff(errParams2.addMsgs("enable_words"));
            params.addProperty("enable_words", false);
        }

        try {//试图转换，如果出现异常，说明不能转为int
            // The bounds 200 to 1200 are inclusive. 150 is replaced with 450 under errParams1. A
            // non-numeric value such as abc throws and is replaced with 450 under errParams2.
            if (200 > params.get("max_sentence_silence").getAsInt() || 1200 < params.get("max_sentence_silence").getAsInt()) {
                params.addProperty("max_sentence_silence", 450);
                onWarningOff(errParams1.addMsgs("max_sentence_silence"));
            }
        } catch (Exception e) {
            params.addProperty("max_sentence_silence", 450);
            onWarningOff(errParams2.addMsgs("max_sentence_silence"));
            e.printStackTrace();
        }

        try {//试图转换，如果出现异常，说明不能转为float
            // The range is 0.1 to 1.0 inclusive. 0.05 is replaced with 0.4. A non-numeric value
            // takes the catch branch and is also set to 0.4.
            if (0.1 > params.get("hotwords_weight").getAsFloat() || 1.0 < params.get("hotwords_weight").getAsFloat()) {
                params.addProperty("hotwords_weight", 0.4);
                onWarningOff(errParams1.addMsgs("hotwords_weight"));
            }
        } catch (Exception e) {
            params.addProperty("hotwords_weight", 0.4);
            onWarningOff(errParams2.addMsgs("hotwords_weight"));
            e.printStackTrace();
        }

        if (SaveAudio) {
            // Saved audio goes to a timestamped .pcm file in the external files dir. stopSaveAudio
            // later copies it into a .wav under asrCache.
            pcmFile = new File(context.getExternalFilesDir(null).getPath(), new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
            // If the file cannot be created, os stays null. feed then skips writing and
            // stopSaveAudio returns early.
            try {
                pcmFile.createNewFile();
                os = new FileOutputStream(pcmFile);
            } catch (IOException e1) {
                os = null;
            }
        }

        // offline.start receives the repaired JSON. The noise step is set up from the JSON
        // sample_rate, which can differ from this.params.sampleRate after an invalid rate was
        // reset.
        Errors.Err err1 = offline.start(params);
        if (params.get("is_noise").getAsBoolean()) {
            WebRtcUtils.webRtcNsInit(params.get("sample_rate").getAsInt(), 6);
        }
        // onStart fires before err1 is checked, so a failed start still delivers onStart before
        // start reports the error.
        listener.onStart(getTaskId());
        // These public fields, not this.params, are what the offline result handlers and the stop
        // calls read.
        langType = params.get("lang_type").getAsString();
        enableWords = params.get("enable_words").getAsBoolean();
        enableIntermediateResult = params.get("enable_intermediate_result").getAsBoolean();
        asrCache = new AsrCache();
        // The cache record gets its own random id, separate from taskId.
        asrCache.setTaskId(randomString());
        asrCache.setLang(langType);

        // With startSuccess false, feed drops later audio and stop skips offline.stop.
        if (!err1.success()) {
            startSuccess = false;
            return err1;
        }

        startSuccess = true;
        if (autoRecording) {

            // This path returns errRecorderUninit through onErrorOnline. start then reports the
            // same Err again through onErrorOffline.
            if (recorder == null) {
                return onErrorOnline(errRecorderUninit);
            }

            recorder.start(new Recorder.Listener() {
                // One executor per recording session runs feed calls one at a time, in the order
                // the recorder delivers chunks, off the capture thread.
                private final ExecutorService service = Executors.newSingleThreadExecutor();

                @Override
                public void onStart() {
                    startCalled = true;
                }

                @Override
                public void getData(byte[] data) {
                    // Empty chunks are skipped so feed's byte counting and noise conversion never
                    // see zero-length input.
                    if (data.length == 0) {
                        return;
                    }
                    service.submit(() -> {
                        feed(data, false);
                    });
                }

                @Override
                public void getLeftData(byte[] data) {
                }


                @Override
                public void getRightData(byte[] data) {
                }

                // offline.stop is queued behind every pending feed task, so the final result
                // follows all the audio. The executor is then shut down and the noise state freed,
                // based on is_noise read at that moment.
                @Override
                public void onStop() {
                    service.submit(() -> {
                        offline.stop(new byte[0], langType, enableWords, new Offline.FeedListener() {

                            @Override
                            public void onResult(String msg) {

                                onResultStop(msg);

                            }
                        });
                        service.shutdown();
                        if (params.get("is_noise").getAsBoolean()) {
                            WebRtcUtils.webRtcNsFree();
                        }
                    });
                }
            });
            return err1;
        }
        return err1;
    }

    /**
     * Turns an end-of-stream engine message into the listener's result JSON. uuid is required, and
     * a missing one throws a JSONException, rethrown as a RuntimeException. index, result and
     * partial_result default to 0, an empty string and an empty string. words is an array only
     * when enableWords is set and the message has one. A message with empty result and empty
     * partial_result and last_packet true produces only onStop.
     */
    private void onResultStop(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);

            int index = 0;
            taskId = jsonObject.getString("uuid");
            String result = "";
            String partialResult = "";

            JSONObject resultJson = new JSONObject();
            if (jsonObject.has("index")) {
                index = jsonObject.getInt("index");
            }
            if (jsonObject.has("result")) {
                result = jsonObject.getString("result");
            }
            if (jsonObject.has("partial_result")) {
                partialResult = jsonObject.getString("partial_result");
            }
            resultJson.put("index", index);
            resultJson.put("task_id", taskId);
            resultJson.put("speakerId", params.speakerId);
            if (enableWords) {
                if (jsonObject.has("words")) {
                    resultJson.put("words", jsonObject.getJSONArray("words"));
                } else {
                    resultJson.put("words", "");
                }
            } else {
                resultJson.put("words", "");
            }
            resultJson.put("result", result);

            // The emitted JSON carries result only. If partial_result alone is non-empty, onResult
            // still fires, with an empty result.
            if (!empty(result) || !empty(partialResult)) {
                listener.onResult(resultJson.toString());
            }

            if (jsonObject.has("last_packet")) {
                boolean isLastPacket = jsonObject.getBoolean("last_packet");
                // The last packet ends the offline session. startCalled is cleared so start
                // accepts a new request, and onStop follows.
                if (isLastPacket) {
                    startCalled = false;
                    listener.onStop();
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds 32 characters. For each one, Math.random()*3 truncates to 0, 1 or 2, which selects a
     * digit, an uppercase letter or a lowercase letter, and Random then picks uniformly within
     * that class. For example, t=1 with nextInt(26)=2 gives C.
     */
    private String randomString() {
        StringBuilder stringBuilder = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < 32; i++) {
            int t = (int) (Math.random() * 3);
            int n = 0;
            switch (t) {
                case 0:
                    n = r.nextInt(10) + '0';
                    break;
                case 1:
                    n = r.nextInt(26) + 'A';
                    break;
                case 2:
                    n = r.nextInt(26) + 'a';
                    break;
                default:
                    break;
            }
            stringBuilder.append((char) n);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads little-endian 16-bit samples. An odd trailing byte is dropped, so 5 bytes give 2
     * shorts, and the bytes 0x01 0x02 give 513.
     */
    public static short[] convertByteArrayToShortArray(byte[] byteArray) {
        short[] shortArray = new short[byteArray.length / 2];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
        return shortArray;
    }

    /**
     * Checks the credentials, opens the optional saved-audio file and calls online.start with a
     * handler for server messages. Whatever online.start returns is what start sees. No audio is
     * sent until the server confirms the start.
     */
    private Errors.Err onlineStart(boolean autoRecording, JsonObject params, String path, InputStream input) {

        if (empty(appId) || empty(appSecret)) {
            return errEmptyAppIdAppSecret;
        }



        if (SaveAudio) {
            pcmFile = new File(context.getExternalFilesDir(null).getPath(), new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
            try {
                pcmFile.createNewFile();
                os = new FileOutputStream(pcmFile);
            } catch (IOException e1) {
                os = null;
            }
        }

        return online.start(context, type, params, new Online.StartListener() {

            // This per-session executor only delivers onGetAudio, so slow listener code does not
            // hold up capture or sending.
            private final ExecutorService service = Executors.newSingleThreadExecutor();

            @Override
            public void onMessage(String msg) {
                // Every message must have a header with name, status, status_text and task_id, and
                // a payload object, because missing members fail on access. task_id and
                // completed=false are added to the payload so every forwarded result carries them.
                JsonObject json = JsonParser.parseString(msg).getAsJsonObject();
                JsonObject header = json.getAsJsonObject("header");
                String headerName = header.get("name").getAsString();
                String status = header.get("status").getAsString();
                String statusText = header.get("status_text").getAsString();
                JsonObject payload = json.getAsJsonObject("payload");
                payload.addProperty("task_id", header.get("task_id").getAsString());
                payload.addProperty("completed", false);
                taskId = header.get("task_id").getAsString();//更新taskId

                switch (headerName) {
                    case "TranscriptionStarted":
                    case "RecognitionStarted":
                        // Recording begins only after the server confirms the task, so no chunk is
                        // sent before the session exists.
                        started1 = true;
                        listener.onStart(header.get("task_id").getAsString());
                        if (autoRecording) {
                            closed = false;

                            recorder.start(new Recorder.Listener() {
                                @Override
                                public void onStart() {
                                    startCalled = true;
                                }

                                @Override
                                public void getData(byte[] data) {
                                    // Chunks are dropped after the length cap. After onClose, the
                                    // next chunk stops the recorder instead of being sent.
                                    if (audioTooLong) {
                                        return;
                                    }
                                    if (closed) {
                                        recorder.stop();
                                        return;
                                    }
                                    if (data == null || data.length == 0) {
                                        return;
                                    }
                                    // Sending happens on the capture thread. The listener copy of
                                    // the chunk is handed to the executor, and a write error on
                                    // the saved file is ignored.
                                    online.feed(data);
                                    service.submit(() -> {
                                        listener.onGetAudio(data);
                                    });
                                    //保存pcm
                                    if (SaveAudio && os != null) {
                                        try {
                                            os.write(data);
                                        } catch (IOException e) {
                                        }
                                    }
                                }

                                @Override
                                public void getLeftData(byte[] data) {
                                }

                                @Override
                                public void getRightData(byte[] data) {
                                }

                                @Override
                                public void onStop() {
                                    startCalled = false;
                                    // The capture thread has sent its last chunk, so no further
                                    // audio is queued.
                                    service.shutdown();
                                }
                            });
                        } else {

                            // Without a recorder, a file path or openFile's stream is streamed only
                            // after the server confirms the start. startPath supplies the path, and
                            // startFile(true, ...) skips offlineStart.
                            if (!empty(path)) {
                                startFile(true, params, path);
                            } else if (input != null) {
                                readStream(true, input);
                            }
                        }
                        break;
                    // Intermediate results are forwarded as the payload JSON string, with
                    // completed set to false.
                    case "TranscriptionResultChanged":
                    case "RecognitionResultChanged":
                        listener.onIntermediateResult(payload.toString());
                        break;
                    // A sentence that has ended is a final result, but the payload still reads
                    // completed=false.
                    case "SentenceEnd":
                        listener.onResult(payload.toString());
                        break;
                    // The end of the task is the one result with completed=true. The recorder is
                    // stopped only if this session started it. With SaveAudio on, the session's
                    // .pcm is deleted here, and a missing file simply ends handling.
                    case "TranscriptionCompleted":
                    case "RecognitionCompleted":

                        payload.addProperty("completed", true);
                        listener.onResult(payload.toString());
                        if (autoRecording) {
                            recorder.stop();
                        }
                        startCalled = false;
                        if (SaveAudio) {
                            if (!pcmFile.exists()) return;
                            pcmFile.delete();
                        }
                        break;
                    // The server's status and status_text become the Err reported to the listener.
                    // The recorder is stopped only for recorder-driven sessions.
                    case "TaskFailed":
                        onErrorOnline(newErr(status, statusText));
                        if (autoRecording) {
                            recorder.stop();
                        }
                        startCalled = false;
                        if (SaveAudio) {
                            if (!pcmFile.exists()) return;
                            pcmFile.delete();
                        }
                        break;
                    case "Warning":
                        onWarningOnline(newErr(status, statusText));
                        break;
                    // For the listed statuses, a new token is fetched and onlineStart runs again
                    // with the same autoRecording and params, an empty path and no stream. A token
                    // failure goes straight to listener.onError without being logged.
                    case "Error":
                        // 110009、110003、110004：重新获取token后再启动
                        if (status.equals("110009") || status.equals("110003") || status.equals("110004")) {
                            new Auth(appId, appSecret).createToken(context, appId, appSecret, 1, new Auth.Listener() {
                                @Override
                                public void onGetToken(String token) {
                                    System.out.println("anew token");
                                    onlineStart(autoRecording, params, "", null);
                                }

                                @Override
                                public void onError(String status, String msg) {
                                    Errors.Err err = newErr(status, msg);
                                    listener.onError(getTaskId(), err);
                                }
                            });
                            return;
                        }
                        onErrorOnline(newErr(status, statusText));
                        // Any other Error stops the recorder whenever one exists, even for
                        // sessions that did not start it.
                        if (recorder != null) {
                            recorder.stop();
                        }
                        startCalled = false;
                        if (SaveAudio) {
                            if (!pcmFile.exists()) return;
                            pcmFile.delete();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Marking the session closed makes the recorder callback stop capture on its next
            // chunk. startCalled is cleared so a new start is accepted.
            @Override
            public void onClose() {
                closed = true;
                startCalled = false;
                if (SaveAudio) {
                    if (!pcmFile.exists()) return;
                    pcmFile.delete();
                }
            }

            // A connection failure is reported as errWsConnFail, and any existing recorder is
            // stopped.
            @Override
            public void onFailure() {
                onErrorOnline(errWsConnFail);
                if (recorder != null) {
                    recorder.stop();
                }
                startCalled = false;
                if (SaveAudio) {
                    if (!pcmFile.exists()) return;
                    pcmFile.delete();
                }
            }
        });
    }


    /**
     * Called only from start. startPath and openFile do not call it, so totalLen and audioTooLong
     * carry over into their sessions.
     */
    private void reset() {
        closed = false;
        audioTooLong = false;
        totalLen = 0;
    }

    private boolean readFinish = false;

    @Override
    public void feed(byte[] data, boolean last) {

        if (audioTooLong) {
            return;
        }

        if (params.onlineAsr) {

            if (SaveAudio && os != null) {
                try {
                    os.write(data);
                } catch (IOException e1) {
                }
            }

            // Online chunks reach onGetAudio on the caller's thread, before they are sent.
            listener.onGetAudio(data);

            // Without the recorder, last=true marks the end: that chunk is saved and reported,
            // then online.stop is called instead of sending it. With the recorder, the last flag
            // is ignored.
            if (!params.autoRecording) {
                if (!last) {
                    online.feed(data);
                } else {
                    online.stop();
                }
            } else {
                online.feed(data);
            }


        } else {
            // Chunks are dropped after a failed start or feed, or after the session has already
            // stopped.
            if (!startSuccess) {
                return;
            }
            totalLen += data.length;

            // 16k 16bit 单声道：每毫秒32字节
            if (type == Type.RECOGNIZER && totalLen / 32 > MAX_LEN_IN_MS) {
                audioTooLong = true;
                stop();
                return;
            }

            byte[] convertedBack ;


            // With is_noise on, the chunk goes through WebRtcUtils.webRtcNsProcess as 16-bit
            // samples at params.sampleRate. An odd-length chunk throws IllegalArgumentException in
            // byteArrayToShortArray.
            if (params.isNoise){

                short[] shortData = byteArrayToShortArray(data);

                short[] nsProcessData = WebRtcUtils.webRtcNsProcess(params.sampleRate,shortData.length,shortData);
                 convertedBack = shortArrayToByteArray(nsProcessData);
            }else {
                convertedBack = data;
            }


            // With noise processing on, the processed audio is what gets saved and reported.
            if (SaveAudio && os != null) {
                try {
                    os.write(convertedBack);
                } catch (IOException e1) {
                }
            }

            listener.onGetAudio(convertedBack);

            if (!last) {
                // Each engine message must have final, index, uuid, result and partial_result, or
                // a RuntimeException is thrown. With intermediate results on, a non-final message
                // goes to onIntermediateResult, its partial_result placed under result with empty
                // words. Final messages go to onResult. With intermediate results off, only final
                // messages are delivered.
                Errors.Err err = offline.feed(convertedBack,  params.langType, params.enableWords,new Offline.FeedListener() {
                    @Override
                    public void onResult(String msg) {
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            boolean isFinal = jsonObject.getBoolean("final");
                            int index = jsonObject.getInt("index");

                            taskId = jsonObject.getString("uuid");
                            String result = jsonObject.getString("result");
                            String partialResult = jsonObject.getString("partial_result");
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("index", index);
                            resultJson.put("task_id", taskId);
                            resultJson.put("speakerId", params.speakerId);
                            if (enableIntermediateResult) {
                                if(!isFinal){
                                    resultJson.put("words", "");
                                    resultJson.put("result", partialResult);
                                    listener.onIntermediateResult(resultJson.toString());
                                }else {
                                    if (enableWords) {
                                        if (jsonObject.has("words")) {
                                            resultJson.put("words", jsonObject.getJSONArray("words"));
                                        } else {
                                            resultJson.put("words", "");
                                        }
                                    } else {
                                        resultJson.put("words", "");
                                    }
                                    resultJson.put("result", result);
                                    listener.onResult(resultJson.toString());
                                }

                            } else {
                                if (isFinal) {
                                    if (enableWords) {
                                        if (jsonObject.has("words")) {
                                            resultJson.put("words", jsonObject.getJSONArray("words"));
                                        } else {
                                            resultJson.put("words", "");
                                        }
                                    } else {
                                        resultJson.put("words", "");
                                    }
                                    resultJson.put("result", result);
                                    listener.onResult(resultJson.toString());
                                }
                            }

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                // The first failed feed clears startSuccess, so the error is reported once and
                // every later chunk is dropped.
                if (!err.success()) {
                    startSuccess = false;// 失败只回调一次
                    onErrorOffline(err);
                }

            } else {// 最后一包：结束识别并保存音频
                // The raw last chunk, not the processed one, is passed to offline.stop. The
                // callback clears startSuccess so a later stop() does not send offline.stop again.
                if(startSuccess){
                    offline.stop(data,langType,enableWords,new Offline.FeedListener() {

                        @Override
                        public void onResult(String msg) {
                            startSuccess = false;
                            onResultStop(msg);
                        }
                    });
                }


                // Runs even when startSuccess was already false, so the saved audio is closed and
                // converted in every case.
                stopSaveAudio();


            }
        }
    }

    /**
     * Requires an even byte count and reads it as little-endian 16-bit samples. For example, 0xFF
     * 0x7F becomes 32767.
     */
    public static short[] byteArrayToShortArray(byte[] bytes) {
        if (bytes.length % 2 != 0) {
            throw new IllegalArgumentException("Byte array length must be even.");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();

        short[] shortArray = new short[shortBuffer.remaining()];
        shortBuffer.get(shortArray);

        return shortArray;
    }

    /**
     * The inverse of byteArrayToShortArray, writing little-endian. -1 becomes 0xFF 0xFF, and 256
     * becomes 0x00 0x01.
     */
    public static byte[] shortArrayToByteArray(short[] shortArray) {
        // 每个 short 转换为两个 byte

        ByteBuffer byteBuffer = ByteBuffer.allocate(shortArray.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();

        shortBuffer.put(shortArray);

        return byteBuffer.array();
    }


    @Override
    public void feedStop(byte[] data, boolean stop) {

        if (!params.onlineAsr) {
            if (startSuccess) {
                offline.stop(data, langType, enableWords, new Offline.FeedListener() {

                    @Override
                    public void onResult(String msg) {
                        startSuccess = false;
                        onResultStop(msg);
                    }
                });
            }
        }
    }

    @Override
    public void startPath(boolean onlineAsr, JsonObject params, String path) {
        if (!params.has("lang_type")) {
            onErrorOnline(errParams.addMsgs("lang_type"));
            return;
        }
        if (!params.has("sample_rate")) {
            params.addProperty("sample_rate", 16000);
        }
        if (!params.has("enable_intermediate_result")) {
            params.addProperty("enable_intermediate_result", false);
        }
        if (!params.has("enable_punctuation_prediction")) {
            params.addProperty("enable_punctuation_prediction", false);
        }
        if (!params.has("enable_inverse_text_normalization")) {
            params.addProperty("enable_inverse_text_normalization", false);
        }
        if (!params.has("max_sentence_silence")) {
            params.addProperty("max_sentence_silence", 450);
        }
        if (!params.has("enable_words")) {
            params.addProperty("enable_words", false);
        }
        if (!params.has("hotwords_id")) {
            params.addProperty("hotwords_id", "");
        }
        if (!params.has("hotwords_weight")) {
            params.addProperty("hotwords_weight", 0.4);
        }
        if (!params.has("correction_words_id")) {
            params.addProperty("correction_words_id", "");
        }
        if (!params.has("forbidden_words_id")) {
            params.addProperty("forbidden_words_id", "");
        }
        if (!params.has("field")) {
            params.addProperty("field", "general");
        }
        if (!params.has("audio_url")) {
            params.addProperty("audio_url", "");
        }
        if (!params.has("enable_save_log")) {
            params.addProperty("enable_save_log", false);
        }
        if (!params.has("max_suffix_silence")) {
            params.addProperty("max_suffix_silence", 0);
        }
        if (!params.has("format")) {
            params.addProperty("format", "pcm");
        }
        if (!params.has("gain")) {
            params.addProperty("gain", 1);
        }
        if (!params.has("connect_timeout")) {
            params.addProperty("connect_timeout", 0);
        }
        if (!params.has("enable_modal_particle_filter")) {
            params.addProperty("enable_modal_particle_filter", true);
        }
        if (!params.has("is_noise")) {
            params.addProperty("is_noise", false);
        }
        int sampleRate = 16000;
        String langType = params.get("lang_type").getAsString();
        boolean enableWords = params.get("enable_words").getAsBoolean();
        try {//试图转换，如果出现异常，说明不能转为int
            sampleRate = params.get("sample_rate").getAsInt();
        } catch (Exception e) {
            params.addProperty("sample_rate", 16000);
            e.printStackTrace();
        }
        this.params.langType = langType;
        this.params.enableWords = enableWords;
        this.params.onlineAsr = onlineAsr;
        this.params.sampleRate = sampleRate;
        // Online sessions need the cached token, then stream the file only after the server
        // confirms the start. Offline sessions read the file at once.
        if (onlineAsr) {
            String tokenJson = SpUtils.getString(context, "asr-token-" + appId);
            if (tokenJson.isEmpty()) {
                onErrorOnline(errLangNotAuth);
                // 明确修改标记，虽然前面有可能也是false
                startCalled = false;
                return;
            }
            onlineStart(false, params, path, null);
        } else {
            this.startFile(false, params, path);
        }
    }

    /**
     * Reads the whole file into memory, skips a 44-byte header and feeds 7680-byte chunks, which
     * at 32 bytes per millisecond is 240 ms each. Offline, offlineStart runs first, and its result
     * is not checked here, since feed drops audio when startSuccess is false.
     */
    private void startFile(boolean onlineAsr, JsonObject params, String path) {


        if (!onlineAsr) {
            offlineStart(false, params);
        }


        File file = new File(path);
        // Missing or unreadable files are reported through onErrorOffline, whichever engine the
        // session uses.
        if (!file.exists()) {
            onErrorOffline(errOfflineResetSessionFail.addMsg("Reading Audio File Error"));
            return;
        }
        boolean canReadFile = false;
        byte[] fileData = null;
        try (FileInputStream inputStream = new FileInputStream(path)) {
            int bufferSize = inputStream.available();
            fileData = new byte[bufferSize];
            inputStream.read(fileData);
            // 进行文件读取操作
            canReadFile = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!canReadFile) {
            onErrorOffline(errOfflineResetSessionFail.addMsg("Reading Audio File Error"));
            return;
        }

        byte[] arr = new byte[7680];
        int len;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileData);

        if (fileData.length == 0) {//对于空白音频，直接走stop，不然没有回调
            if (onlineAsr) {
                stop();
            } else {
                offline.stop(new byte[0], langType, enableWords, new Offline.FeedListener() {

                    @Override
                    public void onResult(String msg) {
                        onResultStop(msg);
                    }
                });
            }
            return;
        }

        // 跳过44字节的wav文件头
        if (file.length() > 44) {
            byteArrayInputStream.skip(44);
        }
        int last = 0;
        byte[] saveData = null;
        // Each chunk is held back until the next read succeeds, so the final chunk can be sent
        // with last=true. For 44+16,000 bytes, the reads give 7680, 7680 and 640. The first two
        // are fed when the next read arrives, and the 640-byte tail becomes newArr.
        while ((len = byteArrayInputStream.read(arr, 0, 7680)) > 0) {
            if (saveData == null) {
                saveData = new byte[7680];
            } else {
                feed(saveData, false);
            }
            System.arraycopy(arr, 0, saveData, 0, len);
            last = len;
        }
        byte[] newArr = new byte[last];
        System.arraycopy(saveData, 0, newArr, 0, last);
        if (onlineAsr) {
            // Online, the held-back chunk is sent and stop() ends the session.
            feed(newArr, false);
            stop();
        } else {
            feed(newArr, true);
        }
        saveData = null;
    }

    /**
     * Deletes matching files whose lastModified is more than 7 whole days old. Days use integer
     * division, so a file aged 7 days and 23 hours counts as 7 and is kept. If asrCache cannot be
     * listed, the method returns before checking the external files root.
     */
    private void clearAudioFiles() {
        // 循环录音的pcm文件清理
        File dir = new File(context.getExternalFilesDir(null), "asrCache");
        File[] files = dir.listFiles((dir1, name) -> name.endsWith(".wav")
                || name.endsWith(".pcm") || name.endsWith(".txt") || name.endsWith(".mp3"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            long diff = new Date().getTime() - file.lastModified();
            long days = (diff / 1000 / 3600 / 24);
            if (days > 7) {
                file.delete();
            }
        }

        // 申请文件权限的wav清理
        File dir1 = context.getExternalFilesDir(null);
        File[] files1 = dir1.listFiles((dir11, name) -> name.endsWith(".wav")
                || name.endsWith(".pcm") || name.endsWith(".txt") || name.endsWith(".log"));
        if (files1 == null) {
            return;
        }
        for (File file : files1) {
            long diff = new Date().getTime() - file.lastModified();
            long days = (diff / 1000 / 3600 / 24);
            if (days > 7) {
                file.delete();
            }
        }
    }

    @Override
    public void stop() {
        finish = true;
        if (params.autoRecording) {
            if (recorder != null) {
                recorder.stop();
            }
            if (params.onlineAsr) {
                if (dualTrack) {
                    dualTrackOnline.stop();
                } else {
                    online.stop();
                }
            }
        } else {
            if (params.onlineAsr) {
                if (dualTrack) {
                    dualTrackOnline.stop();
                } else {
                    online.stop();
                }
            } else {
                // A manual offline session ends with an empty last packet, sent only while
                // startSuccess holds. The callback clears startSuccess.
                if (startSuccess) {
                    offline.stop(new byte[0],langType, enableWords, new Offline.FeedListener() {

                        @Override
                        public void onResult(String msg) {
                            startSuccess = false;
                            onResultStop(msg);
                        }
                    });
                }
            }
        }
        stopSaveAudio();
    }
    /**
     * Copies the .pcm into a .wav through WavUtils and then deletes the .pcm, reading the whole
     * file into memory. A null os means no file was opened this session, or it was already copied.
     */
    private void stopSaveAudio() {
        // 停止录制并关闭保存文件
        if (SaveAudio) {
            if (os == null) {

                return;
            }
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
            try {
                // The .wav name is a yyyyMMdd-HH:mm:ss timestamp followed by " - isNoise:" and the
                // session's isNoise flag.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss",Locale.CHINA);
                String wavPath = asrCacheDir.getPath() + "/"+ sdf.format(new Date()) +" - isNoise:"+params.isNoise+".wav";
                RandomAccessFile file = WavUtils.fopen(wavPath);
                // If the .pcm no longer exists, for example because an online completion deleted
                // it, nothing is copied.
                if (pcmFile.exists()) {
                    FileInputStream inputStream = new FileInputStream(pcmFile);
                    int bufferSize = inputStream.available();
                    byte[] fileData = new byte[bufferSize];
                    inputStream.read(fileData);
                    inputStream.close();
                    file.write(fileData);
                    WavUtils.fclose(file);
                    pcmFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void sentenceEnd() {
        if (params.onlineAsr) {
            online.asrSentenceEnd();
            if (dualTrack)
                dualTrackOnline.asrSentenceEnd();
        }
    }
    @Override
    public void proEnvironment(boolean pro_environment) {
        Asr.pro_environment = pro_environment;
    }
    @Override
    //是否保存录音
    public void setSaveAudio(boolean SaveAudio) {
        this.SaveAudio = SaveAudio;
    }

    // speaker_id分发
    @Override
    public void speakerStart(String speakerId) {
        if (params.onlineAsr) {
            online.asrSpeakerStart(speakerId);
            if (dualTrack)
                dualTrackOnline.asrSpeakerStart(speakerId);
        } else {
            offline.stop(new byte[0],langType, enableWords, new Offline.FeedListener() {

                @Override
                public void onResult(String msg) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(msg);
                        if (jsonObject.has("last_packet")) {
                            boolean isLastPacket = jsonObject.getBoolean("last_packet");
                            if (isLastPacket) {
                                params.speakerId = speakerId;
                            }
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    // 释放当前语种模型
    @Override
    public void releaseCurrent() {
        if (params.onlineAsr) {
            online.releaseCurrent();
        } else {
            offline.releaseCurrent(params.langType);
        }
    }

    /**
     * Online sessions only release the current engine, and the lang argument is not used.
     */
    @Override
    public void finsh(String lang) {
        if (params.onlineAsr) {
            online.releaseCurrent();
        } else {
            // Calls offline.finish once for each entry under the model root's model/asr, always at 16000 Hz.
            String path = (modelPath.isEmpty() ? context.getExternalFilesDir(null).getPath() : modelPath) +File.separator+ "model/asr";
            // Every entry under the model directory counts, whatever its type. An unreadable or
            // missing directory gives an empty list, and nothing is released.
            ArrayList<String> ss = getFileName(path, "");
            for (String s : ss) {
                offline.finish(lang,s,16000);
            }

        }
    }

    @Override
    public void finshAll() {
        if (params.onlineAsr) {
            online.releaseCurrent();
        } else {
            offline.finishAll();
        }
    }

    //加载热词信息
    @Override
    public boolean initHotwords(String hotwordsFolder, String lang, StringBuilder hotwordsId, StringBuilder errMsg){
        // Passes params.sampleRate, which stays 16000 until a start method changes it.
        hotwords_id = hotwordsId;
        return JNI.initHotwords(hotwordsFolder, lang, hotwordsId, errMsg,params.sampleRate);
    }

    /**
     * Returns the names of the direct children of the path, with no filtering. A missing path or a
     * non-directory gives an empty list.
     */
    public ArrayList<String> getFileName(String fileAbsolutePath, String type) {
        ArrayList<String> result = new ArrayList<String>();
        File file = new File(fileAbsolutePath);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String fileName = files[i].getName();
                    result.add(fileName);
                }
            }
        }
        return result;
    }

    @Override
    public void releaseAll() {
        if (params.onlineAsr) {
            online.releaseAll();
        } else {
            offline.releaseAll();
        }
    }

    @Override
    public void openFile(boolean onlineAsr, JsonObject params, InputStream inputStream) {
        if (!params.has("lang_type")) {
            onErrorOnline(errParams.addMsgs("lang_type"));
            return;
        }
        if (!params.has("sample_rate")) {
            params.addProperty("sample_rate", 16000);
        }
        if (!params.has("enable_intermediate_result")) {
            params.addProperty("enable_intermediate_result", false);
        }
        if (!params.has("enable_punctuation_prediction")) {
            params.addProperty("enable_punctuation_prediction", false);
        }
        if (!params.has("enable_inverse_text_normalization")) {
            params.addProperty("enable_inverse_text_normalization", false);
        }
        if (!params.has("max_sentence_silence")) {
            params.addProperty("max_sentence_silence", 450);
        }
        if (!params.has("enable_words")) {
            params.addProperty("enable_words", false);
        }
        if (!params.has("hotwords_id")) {
            params.addProperty("hotwords_id", "");
        }
        if (!params.has("hotwords_weight")) {
            params.addProperty("hotwords_weight", 0.4);
        }
        if (!params.has("enable_modal_particle_filter")) {
            params.addProperty("enable_modal_particle_filter", true);
        }
        if (!params.has("is_noise")) {
            params.addProperty("is_noise", false);
        }
        int sampleRate = 16000;
        String langType = params.get("lang_type").getAsString();
        boolean enableWords = params.get("enable_words").getAsBoolean();
        try {//试图转换，如果出现异常，说明不能转为int
            sampleRate = params.get("sample_rate").getAsInt();
        } catch (Exception e) {
            params.addProperty("sample_rate", 16000);
            e.printStackTrace();
        }
        this.params.langType = langType;
        this.params.enableWords = enableWords;
        this.params.onlineAsr = onlineAsr;
        this.params.sampleRate = sampleRate;
        if (onlineAsr) {
            onlineStart(false, params, "", inputStream);
        } else {
            offlineStart(false, params);
            readStream(false, inputStream);
        }
    }

    /**
     * Reads the stream on a new single-thread executor. shutdown right after submit lets the
     * submitted task finish and then ends the thread. A read error is only printed, and the
     * listener is not told.
     */
    private void readStream(boolean onlineAsr, InputStream inputStream) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(() -> {
            try {
                byte[] arr = new byte[7680];
                int len = 0;
                // Each 7680-byte chunk is fed as its own array, since the socket may still hold
                // the last one. The first shorter read ends the stream: offline it is the last
                // packet and ends the session, online it is sent and stop() ends the session.
                while ((len = inputStream.read(arr)) > 0) {
                    if (len == 7680) {
                        feed(arr.clone(), false);
                    } else {
                        byte[] tmp = new byte[len];
                        System.arraycopy(arr, 0, tmp, 0, len);
                        feed(tmp, !onlineAsr);
                        break;
                    }
                }
                // The stream is closed once read. Offline, one that ends on a whole chunk gets an
                // empty last packet to end the session.
                inputStream.close();
                // Worked example: a stream of 15,360 bytes gives two full chunks, and the next
                // read returns -1, so offline gets an empty last packet. With 8,000 bytes, the
                // 320-byte tail is already the last packet.
                if (len <= 0 && !onlineAsr) {
                    feed(new byte[0], true);
                }
                if (onlineAsr) {
                    stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        service.shutdown();
    }


    @Override
    public void openFile(boolean onlineAsr, JsonObject params, File file) {
        try {
            openFile(onlineAsr, params, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openFile(boolean onlineAsr, JsonObject params, byte[] arr) {
        openFile(onlineAsr, params, new ByteArrayInputStream(arr));
    }

    /**
     * Tags the error with the current taskId, logs it as an online error and returns it so callers
     * can report and return in one step. The listener must already be set.
     */
    private Errors.Err onErrorOnline(Errors.Err err) {
        listener.onError(getTaskId(), err);
        logOnlineError(err);
        return err;
    }

    /**
     * Shared stop flag. stop() sets it, and RecordThread sets it when reading ends. RecordThread
     * and SaveThread loop until it is true.
     */
    private boolean finish = false;

    /**
     * bufferSize is round(sampleRate × 0.240). At 16000 Hz that is 3840 bytes, or 120 ms of 16-bit
     * mono. Each read fills a new buffer, which is queued whole even if fewer bytes were read, and
     * copied into cacheQueue when enableCache is on.
     */
    private class RecordThread extends Thread {
        @Override
        public void run() {
            bufferSize = Math.round(sampleRate * 0.240f);
            recorder1.startRecording();
            int read;
            do {
                byte[] tmp1 = new byte[bufferSize];
                read = recorder1.read(tmp1, 0, bufferSize);
                queue.add(tmp1);
                if (enableCache) {
                    cacheQueue.add(tmp1);
                }
            } while (read > 0 && !finish);
            finish = true;
        }
    }

    @Override
    public void setModelPath(String modelPath) {
        Asr.modelPath = modelPath;
    }

    /**
     * Drains cacheQueue into a timestamped .pcm in asrCacheDir on its own thread, polling without
     * waiting until finish is set. It then closes the file and records its path in asrCache, which
     * offlineStart must have created. If the file cannot be opened, os stays null and the loop
     * only waits for finish.
     */
    private class SaveThread extends Thread {
        private FileOutputStream os;
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);
        private File saveFile;

        public SaveThread() {
            try {
                saveFile = new File(asrCacheDir, sdf.format(new Date()) + ".pcm");
                os = new FileOutputStream(saveFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                if (!cacheQueue.isEmpty() && os != null) {
                    byte[] data = cacheQueue.pollFirst();
                    if (data != null) {
                        try {
                            os.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (finish) {
                    break;
                }
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            asrCache.setFilePath(saveFile.getPath());
        }
    }

    /**
     * When true, RecordThread puts each buffer in cacheQueue as well as queue, for SaveThread to
     * write.
     */
    private boolean enableCache = true;
    /**
     * RecordThread adds to the tail and SaveThread polls from the head, so chunks keep their
     * capture order.
     */
    private final BlockingDeque<byte[]> cacheQueue = new LinkedBlockingDeque<>();

    private final BlockingDeque<byte[]> queue = new LinkedBlockingDeque<>();

    /**
     * Set by offlineStart from the repaired JSON, and read by the offline result handlers and
     * every offline.stop call. These are separate from the copies in params.
     */
    public boolean enableWords;
    public boolean enableIntermediateResult;

    public String langType;

    /**
     * Online warnings reach the listener but are not logged.
     */
    private Errors.Err onWarningOnline(Errors.Err err) {
        listener.onWarning(getTaskId(), err);
        return err;
    }

    /**
     * Offline warnings go to the listener and to the offline warning log.
     */
    private Errors.Err onWarningOff(Errors.Err err) {
        listener.onWarning(getTaskId(), err);
        onWarningOffline(err);
        return err;
    }

    // region 事件接口

    private Errors.Err onErrorOffline(Errors.Err err) {
        listener.onError(getTaskId(), err);
        logOfflineError(err, "");
        return err;
    }

    /**
     * appId is set only by initOnline and the offline-authorisation inits, so after the
     * online-authorised offline inits it holds whatever an earlier call left.
     */
    void logOfflineError(Errors.Err err, String jniMsg) {
        AsrLog.offlineError(context, appId, getTaskId(), type, jniMsg, err, params.onlineAsr, params.langType, offInit);
    }

    /**
     * Each online error is written to both the error log and the warning log.
     */
    void logOnlineError(Errors.Err err) {
        AsrLog.onlineError(context, appId, getTaskId(), type, err, params.langType);
        AsrLog.onlineWarning(context, appId, getTaskId(), type, err, params.langType);
    }

    private void onWarningOffline(Errors.Err err) {
        AsrLog.offlineWarning(context, appId, getTaskId(), type, err, params.onlineAsr, params.langType, offInit);
    }

    // endregion

    private static String machine_id = "";


    /**
     * Static device id. initOffline_OnlineDeviceIdAuth sets it, and it defaults to the empty
     * string.
     */
    public static String getMachine_id() {
        return machine_id;
    }

    public static void setMachine_id(String machine_id) {
        Asr.machine_id = machine_id;
    }

    private boolean stopSend = false;

    /**
     * Null and whitespace-only strings are both empty. For example, " " returns true.
     */
    private boolean empty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Gets the outcome of an init call. Validation failures arrive synchronously, before any
     * engine is contacted.
     */
    public interface InitListener {
        void onSuccess();

        void onFail(Errors.Err err);
    }
    /**
     * The constructor calls onFinish with errEmptyNumNull when free space is low. Otherwise the
     * listener is passed on to SetupTask.
     */
    public interface SetupListener {
        public void onFinish(String code, String msg);
    }
    /**
     * onResult and onIntermediateResult receive JSON strings built by this class or taken from the
     * server payload. onGetAudio can run on a per-session executor thread rather than the caller's
     * thread.
     */
    public interface Listener {

        void onStart(String taskId);

        void onError(String taskId, Errors.Err err);

        void onResult(String hypothesis);

        void onIntermediateResult(String hypothesis);

        void onWarning(String taskId, Errors.Err err);

        void onGetAudio(byte[] data);

        void onStop();

    }

}
