/*
 * Public recognizer entry point that forwards nearly every call to one Asr instance marked as
 * Asr.Type.RECOGNIZER. Callers run one of the init methods, optionally set a listener, recorder or
 * model path, and then start a session. They feed audio or open a file, and then stop or release.
 * Hotword loading does not go through Asr: it calls JNI directly with a 16000 sample rate.
 */
package com.platform.asr_sdk;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;

public class Recognizer implements BaseAsr {

    private final Asr asr;

    /**
     * Holds the first Recognizer created by getInstance; instances made with the public
     * constructor are not stored here.
     */
    private static Recognizer instance;
    // true:生产环境 false:开发环境
    public static boolean productionEnvironment = true;


    /**
     * Creates the instance on the first call only; later calls return it and ignore their context
     * and listener arguments.
     */
    public static Recognizer getInstance(Context context, Asr.SetupListener setupListener) {
        if (instance == null) {
            instance = new Recognizer(context, setupListener);
        }
        return instance;
    }

    /**
     * @param context          安卓的上下文
     */
    public Recognizer(Context context, Asr.SetupListener setupListener) {
        asr = new Asr(context, setupListener);
        // The type is set right after construction, before any other call can reach asr.
        asr.type = Asr.Type.RECOGNIZER;
    }

    @Override
    public void initRecorder() {
        asr.initRecorder();
    }

    @Override
    public void initRecorder(boolean audioEffects) {
        asr.initRecorder(audioEffects);
    }

    @Override
    public void initOnline(String appId, String appSecret, Asr.InitListener initListener) {
        asr.initOnline(appId, appSecret, initListener);
    }

    @Override
    public void initOffline_OnlineAuth(String appId, String langTypes, Asr.InitListener initListener) {
        asr.initOffline_OnlineAuth(appId, langTypes, initListener);
    }

    @Override
    public void initOffline_OnlineDeviceIdAuth(String appId, String langTypes, String deviceId, Asr.InitListener initListener) {
        asr.initOffline_OnlineDeviceIdAuth(appId, langTypes, deviceId, initListener);
    }

    @Override
    public void initOffline_OfflineAuth(String appId, String authCode, String langTypes, Asr.InitListener initListener) {
        asr.initOffline_OfflineAuth(appId, authCode, langTypes, initListener);
    }

    @Override
    public void initOffline_OfflineFileAuth(String appId, String authCode, String langTypes, Asr.InitListener initListener) {
        asr.initOffline_OfflineFileAuth(appId, authCode, langTypes, initListener);
    }

    @Override
    public Errors.Err start(boolean autoRecording, boolean onlineAsr, JsonObject params) {
        return asr.start(autoRecording, onlineAsr, params);
    }

    @Override
    public void feed(byte[] data, boolean last) {
        asr.feed(data, last);
    }

    @Override
    public void feedStop(byte[] data, boolean stop) {
        asr.feedStop(data, stop);
    }

    @Override
    public void startPath(boolean onlineAsr, JsonObject params, String path) {
        asr.startPath(onlineAsr, params, path);
    }

    @Override
    public void stop() {
        asr.stop();
    }

    @Override
    public void sentenceEnd() {

    }

    @Override
    public void proEnvironment(boolean pro_environment) {
        asr.proEnvironment(pro_environment);
    }

    @Override
    public void setSaveAudio(boolean saveAudio) {
        asr.setSaveAudio(saveAudio);
    }

    @Override
    public void speakerStart(String speakerId) {

    }

    @Override
    public void releaseCurrent() {
        asr.releaseCurrent();
    }

    @Override
    public void releaseAll() {
        asr.releaseAll();
    }

    @Override
    public void openFile(boolean onlineAsr, JsonObject params, InputStream input) {
        asr.openFile(onlineAsr, params, input);
    }

    @Override
    public void openFile(boolean onlineAsr, JsonObject params, File file) {
        asr.openFile(onlineAsr, params, file);
    }

    @Override
    public void openFile(boolean onlineAsr, JsonObject params, byte[] data) {
        asr.openFile(onlineAsr, params, data);
    }

    @Override
    public void setListener(Asr.Listener listener) {
        asr.setListener(listener);
    }

    @Override
    public void setModelPath(String modelPath) {
        asr.setModelPath(modelPath);
    }

    @Override
    public void finsh(String lang) {
        asr.finsh(lang);
    }

    @Override
    public void finshAll() {
        asr.finshAll();
    }

    @Override
    public boolean initHotwords(String hotwordsFolder, String lang, StringBuilder hotwordsId, StringBuilder errMsg) {
        return JNI.initHotwords(hotwordsFolder, lang, hotwordsId, errMsg, 16000);
    }


}
