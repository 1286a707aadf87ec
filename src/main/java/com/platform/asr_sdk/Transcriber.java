/*
 * Exposes the speech engine as a transcriber. It wraps one Asr whose type is set to TRANSCRIBER
 * and passes init, start, feed, file, stop and release calls straight through to it. Hotword setup
 * is the exception and calls the native layer directly. Callers get it either through getInstance,
 * which keeps one process-wide instance, or through the public constructor, which makes an
 * independent one.
 */
package com.platform.asr_sdk;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Transcriber implements BaseAsr {
    private static Transcriber instance;
    public static boolean productionEnvironment = true;
    private final Asr asr;

    /**
     * Creates the instance lazily on the first call; later calls return that instance and ignore
     * the context and listener they pass.
     */
    public static Transcriber getInstance(Context context,Asr.SetupListener setupListener){
        if (instance == null) {
            instance = new Transcriber(context,setupListener);
        }
        return instance;
    }
    private File asrCacheDir;
    private File asrCacheFile;

    private final Map<String, AsrCache> taskIdCache = new HashMap<>();

    public Transcriber(Context context,Asr.SetupListener setupListener){
        asr = new Asr(context,setupListener);
        // The type is assigned after the Asr is constructed, so the Asr constructor itself does
        // not see it; it is set before any call below can reach the Asr.
        asr.type = Asr.Type.TRANSCRIBER;
    }

    public void initRecorder(){
        asr.initRecorder();
    }

    public void initRecorder(boolean audioEffects){
        asr.initRecorder(audioEffects);
    }

    public void initOnline(String appId, String appSecret,Asr.InitListener initListener){
        asr.initOnline(appId,appSecret,initListener);
    }

    public void initOffline_OnlineAuth(String appId,String langTypes,Asr.InitListener initListener){
        asr.initOffline_OnlineAuth(appId,langTypes,initListener);
    }

    public void initOffline_OnlineDeviceIdAuth(String appId,String langTypes,String deviceId,Asr.InitListener initListener){
        asr.initOffline_OnlineDeviceIdAuth(appId,langTypes,deviceId,initListener);
    }

    public void initOffline_OfflineAuth(String appId,String authCode, String langTypes,Asr.InitListener initListener){
        asr.initOffline_OfflineAuth(appId,authCode,langTypes,initListener);
    }

    public void initOffline_OfflineFileAuth(String appId,String authCode,String langTypes,Asr.InitListener initListener){
        asr.initOffline_OfflineFileAuth(appId,authCode,langTypes,initListener);
    }

    public Errors.Err start(boolean autoRecording, boolean onlineAsr,JsonObject params){
        // Returns the Asr's error result as given rather than throwing.
        return asr.start(autoRecording, onlineAsr,params);
    }

    public void sentenceEnd(){
        asr.sentenceEnd();
    }

    public void proEnvironment(boolean env){
        asr.proEnvironment(env);
    }

    public void setSaveAudio(boolean save){
        asr.setSaveAudio(save);
    }

    //开启一个新的说话人
    public void speakerStart(String speakerId){
        asr.speakerStart(speakerId);
    }

    //送入音频数据
    public void feed(byte[] data, boolean last){
        asr.feed(data,last);
    }

    //送入音频数据（带停止标志）
    public void feedStop(byte[] data, boolean stop){
        asr.feedStop(data,stop);
    }

    //开始从指定音频文件中识别
    public void startPath(boolean onlineAsr, JsonObject params, String path){
        asr.startPath(onlineAsr,params,path);
    }

    //停止识别
    public void stop(){
        asr.stop();
    }

    //释放当前识别器
    public void releaseCurrent(){
        asr.releaseCurrent();
    }

    //释放所有资源
    public void releaseAll(){
        asr.releaseAll();
    }

    //开启音频文件
    public void openFile(boolean onlineAsr,JsonObject params,InputStream input){
        asr.openFile(onlineAsr,params,input);
    }

    //开启音频文件
    public void openFile(boolean onlineAsr,JsonObject params,File file){
        asr.openFile(onlineAsr,params,file);
    }

    //开启音频文件
    public void openFile(boolean onlineAsr,JsonObject params,byte[] data){asr.openFile(onlineAsr,params,data);}


    //设置回调
    public void setListener(Asr.Listener listener){
        asr.setListener(listener);
    }


    //设置语音模型路径
    public void setModelPath(String modelPath){
        asr.setModelPath(modelPath);
    }

    //结束指定语种的识别
    public void finsh(String lang){
        asr.finsh(lang);
    }

    //全部结束
    public void finshAll(){
        asr.finshAll();
    }

    /**
     * 打开热词
     * @param hotwordsFolder         热词文件夹路径
     * @param lang                   语种
     * @param hotwordsId             热词id返回
     * @param errMsg                 错误信息返回
     * @return 是否成功
     */
    public boolean initHotwords(String hotwordsFolder,String lang,StringBuilder hotwordsId,StringBuilder errMsg) {
        // Goes straight to the native layer and not through the wrapped Asr, passing a fixed 16000
        // as the last argument.
        return JNI.initHotwords(hotwordsFolder,lang,hotwordsId,errMsg,16000);
    }

}
