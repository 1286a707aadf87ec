package com.platform.asr_sdk;

import android.content.Context;

/**
 * Native bridge. JNIImpl parses the string results of initModel, initSession, resetSession and
 * feed as JSON with an integer "error_code", where 0 means success. initModel writes "1" into
 * useLmOutput when language-model use applies to that language.
 */
class JNI {

    static {
        // Loaded in the static initializer, so the library is in place before any native method
        // runs. If it is missing, UnsatisfiedLinkError is thrown when the class is first used.
        System.loadLibrary("asr-sdk");
    }

    /**
     * 获取本地SDK版本号
     * @return 返回本地安装的SDK版本号
     */
    static native String getVersion();


    /**
     * 初始化模型信息
     * @param configPath 模型根目录
     * @param authCode 授权码
     * @param langType 语言类型
     * @return JSON 结果
     */
    static native String initModel(Context context, String configPath, String userId, String authCode, String langType, String isOnline,  StringBuilder useLmOutput);

    /**
     * 释放模型资源
     */
    static native String releaseModel(String langType, int sampleRate);

    /**
     * 初始化识别 Session
     * @param langType 语言类型
     * @return JSON 结果
     */
    static native String initSession(String langType, int sampleRate, String authCode, String isOnline, Context context);

    /**
     * 调用开始 识别
     */
    static native String resetSession(String langType, String hotwordsId, float hotwordsWeight,
                                    boolean enablePartialResult, boolean enablePunctuationPrediction,
                                    boolean enableInverseTextNormalization, boolean enableWords,
                                    int maxSentenceSilence, int sampleRate, boolean useLm, Context context,
                                    String cacheAuthCode, boolean onlineAuth);

    /**
     * 初始化热词
     */
    static native boolean initHotwords(String instance, String hotwordsFile, StringBuilder info, StringBuilder hotwordsId, int sampleRate);

    /**
     * 释放会话
     */
    static native String releaseSession(String instance, int sampleRate);

    /**
     * 释放全部资源
     */
    static native void releaseAll();

    /**
     * 结束会话处理
     */
    static native void finish(Context context, String langType, int sampleRate);

    /**
     * 结束热词
     */
    static native void finishHotwords(String filePath);

    /**
     * 结束全部处理
     */
    static native void finishAll();

    /**
     * 识别
     * @param data 音频数据
     * @param dataLen 音频数据长度
     * @param langType 语言类型
     * @param isLast 音频是否结束
     * @param sampleRate 采样率
     * @return 业务数据
     */
    static native String feed(byte[] data, int dataLen, String langType, boolean isLast, int sampleRate);

    static native String getAndroidId(Context context);

    /**
     * 获取平台授权地址
     */
    static native String getAuthUrl();

    /**
     * 本地授权码校验
     */
    static native String offlineAuth(Context context, String filePath);

    /**
     * 获取机器码
     */
    static native String getMachineCode(Context context);

    /**
     * 获取机器码6位
     */
    public static native String getSixDigitCode(Context context);

    static native String onlineAuth(String sdkToken);

    static native String onlineCheck(Context context, String enterpriseAppId);

}
