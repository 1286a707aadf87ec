/*
 * Drives the native recognition library for offline use: init loads a language's model and opens
 * its session, start resets the session with recognition parameters, and feed pushes audio chunks
 * and passes results to a FeedListener. Each native call returns JSON whose error_code is 0 on
 * success; other codes are mapped to Errors constants. State is static and shared across calls:
 * started gates feed, and useLmMap records per language the flag read by start, so init must run
 * for a language before start, and start before feed.
 */
package com.platform.asr_sdk;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class JNIImpl {


    private static long startTime;
    private static int audioLenInMs = 0;
    private static long lastPktTime;
    private static boolean started = false;
    private String authCode;
    private static String initModelPath;
    private static Map<String, Boolean> useLmMap = new HashMap<>();

    static Errors.Err init(Context context, String configPath, String userId, String langType, int sampleRate, String isOnline, StringBuilder useLmOutput) {


        startTime = System.currentTimeMillis();

        // A blank or null userId is rejected before any file or native work.
        if (userId == null || userId.trim().isEmpty()) {
            return Errors.errInitModelEmptyAuthCode;
        }
        if(Asr.modelPath.isEmpty()){
            initModelPath = context.getExternalFilesDir(null).getPath();
        }else {
            initModelPath = Asr.modelPath;
        }

        // With root "/r" and langType "L" the checked path is "/r/model/asr/L/config"; if it is
        // missing, init fails before loading anything natively.
        File configFile = new File(initModelPath + "/model/asr/" + langType + "/config");

        System.out.println("configFile.getPath() = " + configFile.getPath());
        if (!configFile.exists()) {

            System.out.println(configFile.getPath() + "文件读不到");

            return Errors.errOfflineInitModelFail.addMsg(langType+" Model file not found");
        }

        String output = JNI.initModel(context, initModelPath, configPath, userId, langType, isOnline, useLmOutput);
        
        // The native call fills useLmOutput and only exactly "1" counts as true; it is stored
        // before error_code is checked, so a failed load still records an entry.
        boolean use = useLmOutput.toString().equals("1");
        useLmMap.put(langType, use);
        JsonObject initModelOutputJson = (JsonObject) JsonParser.parseString(output);
        int codeError = initModelOutputJson.get("error_code").getAsInt();
        if (codeError != 0) {
            if (codeError == -1) {
                return Errors.errOfflineInitModelFail.addMsg(langType+" Model file not found");//模型文件找不到
            }
            //授权过期
            if (codeError == -40006) {
                return Errors.errAuthExpired;
            }
            if (codeError == -10002) {
                return Errors.getErrInitModelAll;
            }
            if (codeError == -40002) {
                return Errors.errOfflineInitModelFail.addMsg("asr unauthorized");
            }
            else {
                System.err.println(output);
                return Errors.errOfflineInitModelFail.addMsgs(initModelOutputJson.toString());
            }
        }

        String s = JNI.initSession(langType, sampleRate, userId, isOnline, context);
        JsonObject initSessionJson = (JsonObject) JsonParser.parseString(s);
        int statusCode = initSessionJson.get("error_code").getAsInt();
        if (statusCode != 0) {
            // The model loaded above is released before the error is mapped, so a failed session
            // does not leave it resident.
            releaseCurrent(langType);
            if (statusCode == -10002) {
                return Errors.getErrInitModelAll;
            }
            if (statusCode == -40006) {
                return Errors.errAuthExpired;
            }
            if (statusCode == -40002) {
                return Errors.errOfflineInitModelFail.addMsg("asr unauthorized");
            }
            else {
                return Errors.errOfflineInitModelFail.addMsg(initSessionJson.toString());
            }
        }

        return Errors.success;
    }

    static Errors.Err start(JsonObject params, String userId, boolean online, Context context) {
        // Set before the native reset, so feed accepts audio even when this call goes on to fail.
        started = true;
        // Every listed key must be present in params; JsonObject.get returns null for a missing
        // key and the getter call then throws.
        String langType = params.get("lang_type").getAsString();
        String hotwordsFile = params.get("hotwords_id").getAsString();
        float hotwordsWeight = params.get("hotwords_weight").getAsFloat();
        boolean enablePartialResult = params.get("enable_intermediate_result").getAsBoolean();
        boolean enablePunctuationPrediction = params.get("enable_punctuation_prediction").getAsBoolean();
        boolean enableInverseTextNormalization = params.get("enable_inverse_text_normalization").getAsBoolean();
        boolean enableWords = params.get("enable_words").getAsBoolean();
        int maxSentenceSilence = params.get("max_sentence_silence").getAsInt();
        // Fixed at 16000, matching the rate releaseCurrent and feed pass to native code.
        int sampleRate = 16000;

        startTime = System.currentTimeMillis();
        audioLenInMs = 0;
        // Unboxing throws if init never stored an entry for this langType.
        boolean lmTransform = useLmMap.get(langType);

        String output = JNI.resetSession(langType, hotwordsFile, hotwordsWeight,
                enablePartialResult, enablePunctuationPrediction,
                enableInverseTextNormalization, enableWords, maxSentenceSilence, sampleRate, lmTransform, context, userId, online);

        JsonObject outputJson = (JsonObject) JsonParser.parseString(output);
        int statusCode = outputJson.get("error_code").getAsInt();
        if (statusCode != 0) {
            if (statusCode == -1) {
                // Error -1 is reported against hotwords_id, giving the message "hotwords_id
                // Invalid Parameter".
                return Errors.errParams1.addMsgs("hotwords_id");
            }
            //授权过期
            if (statusCode == -40006) {
                return Errors.errAuthExpired;
            }
            System.out.println("JNI.resetSession 报错返回 output ："+ output);
            return Errors.errOfflineResetSessionFail;
        }
        return Errors.success;
    }


    /**
     * 释放当前会话
     */
    static void releaseCurrent(String langType) {
        // The session is released before its model, both at the fixed 16000 rate.
        JNI.releaseSession(langType, 16000);
        JNI.releaseModel(langType, 16000);
    }

    /**
     * 释放全部会话
     */
    static void releaseAll() {
        JNI.releaseAll();
    }

    interface FeedListener {
        void onResult(String result);
    }

    static Errors.Err feed(byte[] data, boolean isLast, String langType, boolean enableWords, FeedListener listener) {
        if (!started) {
            return Errors.errOffStart;
        }
        String output = JNI.feed(data, data.length, langType, isLast, 16000);
        // An empty native output means there is nothing to report yet: success without calling the
        // listener.
        if (output.isEmpty()) {
            return Errors.success;
        }
        JsonObject outputJson = (JsonObject) JsonParser.parseString(output);
        int errorCode = outputJson.get("error_code").getAsInt();
        if (errorCode != 0) {
            System.err.println("process error output :" + output);
            return Errors.errOfflineResetSessionFail;
        }

        // Both fields must be present in every non-error output.
        String partialResult = outputJson.get("partial_result").getAsString();
        String finalResult = outputJson.get("result").getAsString();

        if (isLast) {
            //最后一包始终回调，即使结果为空
            listener.onResult(outputJson.toString());
        }
        else if ( !empty(partialResult) || !empty(finalResult) ){
            // Reached only for intermediate chunks, and only when partial_result or result holds
            // non-whitespace text; both blank means no callback.
            listener.onResult(outputJson.toString());
        }

        return Errors.success;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
