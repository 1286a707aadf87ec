/*
 * Declares the contract a speech recognizer implementation fulfils. It covers recorder setup, one
 * online and four offline initializations reporting through Asr.InitListener, and streaming start,
 * feed and stop calls. It also covers file transcription from a stream, file or byte array,
 * results through Asr.Listener, and release of the current or all resources.
 */
package com.platform.asr_sdk;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;

public interface BaseAsr {
    void initRecorder();
    void initRecorder(boolean enableMan);

    //初始化、保存参数、生成识别引擎
    void initOnline(String ack, String langType, Asr.InitListener listener);
    void initOffline_OnlineAuth(String appid, String secret, Asr.InitListener listener);
    void initOffline_OnlineDeviceIdAuth(String appid, String secret, String deviceId, Asr.InitListener listener);
    void initOffline_OfflineAuth(String ack, String secret, String code, Asr.InitListener listener);
    void initOffline_OfflineFileAuth(String appid, String secret, String authFilePath, Asr.InitListener listener);
    //语音识别接口 ：开始/结果/结束
    Errors.Err start(boolean enableHotword, boolean enableRecordingFile, JsonObject params);
    void feed(byte[] audio, boolean translation);
    void feedStop(byte[] audio, boolean translation);
    void startPath(boolean enableHotword, JsonObject params, String filePath);
    void stop();
    void sentenceEnd();
    void proEnvironment(boolean enableVad);
    void setSaveAudio(boolean saveAudio);
    void speakerStart(String audio);
    //资源释放 当前/全部
    void releaseCurrent();
    void releaseAll();
    //文件转写
    void openFile(boolean enableHotword, JsonObject params, InputStream inputStream);
    void openFile(boolean enableHotword, JsonObject params, File inputStream);
    void openFile(boolean enableHotword, JsonObject params, byte[] inputByte);

    void setListener(Asr.Listener listener);
    void setModelPath(String modelPath);

    void finsh(String serialNo);
    void finshAll();

    boolean initHotwords(String ack, String hotwordsStr, StringBuilder hotwordsList, StringBuilder hotWordsLimitation);
}
