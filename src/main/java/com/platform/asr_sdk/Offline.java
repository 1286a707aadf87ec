/*
 * Manages on-device recognition models through the native JNIImpl and JNI layers, including
 * getting and caching the authorization code that each model load needs. The init entry points
 * reach jniInit either directly with an offline code or through onlineAuthInit, which uses a code
 * cached in SpUtils or fetches one through AsrAuth.onlineAuth. jniInit resolves the code, calls
 * JNIImpl.init and, on success, records the language in the static loadedModel list. start then
 * refuses any language not in that list. An expired code is cleared from storage, and in online
 * mode a fresh code is requested, with the retryNum field limiting how many times.
 */
package com.platform.asr_sdk;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

class Offline {
    private String appId;
    private String langType;
    /**
     * Empty by default, so online storage keys built from it end with the appId when no device id
     * was given.
     */
    private String deviceId = "";
    private String authCode = "";
    private boolean onlineAuth;
    /**
     * Retry budget for re-requesting an online code after errAuthExpired. Each expiry passes the
     * current value to onlineAuthAndInit and then decrements the field, which is never reset.
     * Starting from 10, the eleventh expiry passes 0 and the init fails with errAuthExpired.
     */
    private int retryNum = 10;
    /**
     * Static, so a language loaded by any Offline instance counts as loaded for all of them.
     * start, finish and the release methods read or update it alongside the native calls.
     */
    static List<String> loadedModel = new ArrayList<>(); // 模型管理
    private String cacheAuthCode;
    /**
     * Holds the stored code for the current mode's key; jniInit uses it only to decide whether an
     * already listed language can skip loading.
     */
    private String AllAuthCode;
    private Context context;

    Offline() {
    }

    /**
     * Online-authorized load. deviceId becomes part of the storage key for the cached code.
     */
    void onlineInit(Context context, String appId, String langType, int sampleRate, String deviceId, InitListener initListener) {
        onlineAuthInit(context, appId, langType, sampleRate, deviceId, initListener);
    }

    void offlineInit(Context context, String langType, int sampleRate, String offlineAuthcode, InitListener initListener) {
        jniInit(context, langType, sampleRate, initListener, offlineAuthcode, false);
    }

    /**
     * Runs the offline jniInit flow first. It then loads the language again with the
     * "offline_file" init type, after storing the given code under the fixed key
     * "asr-authcode-off-offline_file".
     */
    void offlineFileInit(Context context, String langType, int sampleRate, String offlineAuthcode, InitListener initListener) {

        jniInit(context, langType, sampleRate, initListener, offlineAuthcode, false);

        this.context = context;
        authCode = "offline_file";
        onlineAuth = false; // 是否联网授权

        SpUtils.save(context, "asr-authcode-off-" + authCode, offlineAuthcode); // 保存离线身份识别码

        // Skips the native load when the language is already listed and the supplied code is
        // non-empty; an empty code always forces a load.
        if (loadedModel.contains(langType) && !offlineAuthcode.isEmpty()) { // 语种加载一次
            initListener.onInitSuccess();
        } else {
            StringBuilder useLm = new StringBuilder();
            Errors.Err err = JNIImpl.init(context, langType, offlineAuthcode, langType, sampleRate, "offline_file", useLm);
            if (err.success()) {
                loadedModel.add(langType);
                initListener.onInitSuccess();
            } else {
                System.out.println("init err = " + err);
                if (onlineAuth) {
                    System.out.println("err del langType1");
                    loadedModel.remove(langType);
                } else {
                    initListener.onInitFail(err);
                    System.out.println("err del langType2");
                    loadedModel.remove(langType);
                }

                // On errAuthExpired the stored code is blanked so a later attempt cannot reuse it,
                // and finish is called for the language.
                if (err.equals(Errors.errAuthExpired)) {
                    if (onlineAuth) {
                        SpUtils.save(context, "asr-authcode-on-" + langType + appId, ""); // 清除联网识别码
                        finish(langType,"s",16000); // finish
                        System.out.println("errAuthExpired langType1");
                        loadedModel.remove(langType);
                        onlineAuthAndInit(context, appId, langType, sampleRate, retryNum--, initListener);
                    } else {
                        SpUtils.save(context, "asr-authcode-off-" + authCode, ""); // 清除离线识别码
                        finish(langType,"s",16000); // finish
                        System.out.println("errAuthExpired langType2");
                        loadedModel.remove(langType);
                    }
                } else if (onlineAuth) {
                    initListener.onInitFail(err);
                }
            }
        }
    }

    /**
     * Follows the same success and failure handling as jniInit, but records the mode and language
     * in the fields first and loads with a fixed literal code instead of one from storage.
     */
    private void boCNInit(Context context, String langType, int sampleRate, boolean onlineAuth, InitListener initListener) {
        this.context = context;
        this.onlineAuth = onlineAuth;
        this.langType = langType;
        StringBuilder useLm = new StringBuilder();
        String type = onlineAuth ? "online" : "offline";
        Errors.Err err = JNIImpl.init(context, langType, "123asd", langType, sampleRate, type, useLm);
        if (err.success()) {
            loadedModel.add(langType);
            initListener.onInitSuccess();
        } else {
            System.out.println("init err = " + err);
            if (onlineAuth) {
                System.out.println("err del langType1");
                loadedModel.remove(langType);
            } else {
                initListener.onInitFail(err);
                System.out.println("err del langType2");
                loadedModel.remove(langType);
            }

            if (err.equals(Errors.errAuthExpired)) {
                if (onlineAuth) {
                    SpUtils.save(context, "asr-authcode-on-" + langType + appId, ""); // 清除联网识别码
                    finish(langType,"s",16000); // finish
                    System.out.println("errAuthExpired langType1");
                    loadedModel.remove(langType);
                    onlineAuthAndInit(context, appId, langType, sampleRate, retryNum--, initListener);
                } else {
                    SpUtils.save(context, "asr-authcode-off-" + authCode, ""); // 清除离线识别码
                    finish(langType,"s",16000); // finish
                    System.out.println("errAuthExpired langType2");
                    loadedModel.remove(langType);
                }
            } else if (onlineAuth) {
                initListener.onInitFail(err);
            }
        }
    }

    /**
     * Dispatches on onlineAuth. Online goes through the cache-or-fetch path with an empty device
     * id; offline goes straight to jniInit with the supplied code.
     */
    private void init(Context context, String appId, String langType, int sampleRate, boolean onlineAuth, String offlineAuthcode, InitListener initListener) {
        if (onlineAuth) {
            System.out.println("onlineAuth.");
            onlineAuthInit(context, appId, langType, sampleRate, "", initListener);
        } else {
            System.out.println("offlineAuth.");
            jniInit(context, langType, sampleRate, initListener, offlineAuthcode, false);
        }
    }

    private void onlineAuthInit(Context context, String appId, String langType, int sampleRate, String deviceId, InitListener initListener) {
        this.context = context;
        this.appId = appId; // 联网
        this.langType = langType; // 联网
        this.deviceId = deviceId; // 联网设备码

        /**读取缓存的联网授权码**/
        String cacheAuthCode = SpUtils.getString(context, "asr-authcode-on-" + langType + appId + deviceId);
        // A non-empty cached code skips the network request; a whitespace-only value counts as
        // empty.
        if (!empty(cacheAuthCode)) {
            System.out.println("use cacheAuthCode.");
            jniInit(context, langType, sampleRate, initListener, cacheAuthCode, true);
        } else {
            onlineAuthAndInit(context, appId, langType, sampleRate, retryNum, initListener); // 联网初始化
        }
    }

    /**
     * The retryNum parameter shadows the field, so this check uses the value passed in. At zero or
     * below, no request is made and errAuthExpired is reported.
     */
    private void onlineAuthAndInit(Context context, String appId, String langType, int sampleRate, int retryNum, InitListener initListener) {
        System.out.println("request authCode.");
        // 联网识别码 重新验证
        if (retryNum > 0) {
            // Asynchronous: the outcome arrives in one of the callbacks. A fetched code is saved
            // under the same key that onlineAuthInit reads, and then jniInit loads with it.
            AsrAuth.onlineAuth(context, appId, langType, sampleRate, new AsrAuth.AuthListener() {
                @Override
                public void onError(Errors.Err err) {
                    System.out.println("Offline.onError");
                    initListener.onInitFail(err);
                }

                @Override
                public void onAuth(String authCode) {
                    System.out.println("Offline.onAuth");
                    SpUtils.save(context, "asr-authcode-on-" + langType + appId + deviceId, authCode); // 保存联网识别码
                    jniInit(context, langType, sampleRate, initListener, authCode, true);
                }
            });
        } else {
            initListener.onInitFail(Errors.errAuthExpired);
        }
    }

    /**
     * Resolves the code for the mode, loads the model natively and reports through initListener.
     * It also records authCode and onlineAuth, which start later uses to find the stored code; in
     * offline mode authCode is the caller's offline code, which doubles as the storage key suffix.
     */
    private void jniInit(Context context, String langType, int sampleRate, InitListener initListener, String authCode, boolean onlineAuth) {
        this.context = context;
        this.authCode = authCode; // 离线
        this.onlineAuth = onlineAuth; // 在线或离线
        if (onlineAuth) {
            AllAuthCode = SpUtils.getString(context, "asr-authcode-on-" + langType + appId + deviceId); // 联网
        } else {
            AllAuthCode = SpUtils.getString(context, "asr-authcode-off-" + authCode); // 离线
        }

        // A listed language succeeds at once only if a code is stored under this mode's key;
        // otherwise the model is loaded, even if it is already listed.
        if (loadedModel.contains(langType) && !AllAuthCode.isEmpty()) {
            initListener.onInitSuccess();
        } else {
            if (!onlineAuth) {
                /***读取缓存的离线授权码***/
                cacheAuthCode = SpUtils.getString(context, "asr-authcode-off-" + authCode);

                if (empty(cacheAuthCode)) {
                    /*** 执行获取离线授权码 ***/
                    String cacheAuthCode1 = AsrAuth.offlineAuth(context, authCode); // 为空，执行授权
                    // The response is parsed as JSON and its auth_code read before the raw text is
                    // scanned for failure words. Any match ends the init without loading.
                    JsonObject jsonObject = (JsonObject) JsonParser.parseString(cacheAuthCode1);
                    cacheAuthCode = jsonObject.get("auth_code").getAsString(); // 赋值
                    if (cacheAuthCode1.contains("Error") || cacheAuthCode1.contains("Time") || cacheAuthCode1.contains("Authorization") || cacheAuthCode1.contains("Parse") || cacheAuthCode1.contains("Exceeded") || cacheAuthCode1.contains("failed") || cacheAuthCode1.contains("authorized.") || cacheAuthCode1.contains("code error")) { // 校验是否请求失败
                        System.out.println("authCode error");
                        // 离线请求失败
                        if (cacheAuthCode1.contains("Function not authorized.")) {
                            initListener.onInitFail(Errors.errOfflineInitModelFail.addMsg("asr unauthorized"));
                            return;
                        }
                        initListener.onInitFail(Errors.errInvalidAuthCode);
                        return;
                    } else {
                        /***离线认证码写入缓存***/
                        System.out.println(langType + "不联网授权成功");
                        // Stored under the offline code itself, so the next init with the same
                        // code reads it back instead of calling AsrAuth.offlineAuth.
                        SpUtils.save(context, "asr-authcode-off-" + authCode, cacheAuthCode); // 保存离线识别码
                    }
                }
            } else {
                // Online mode reads the code that onlineAuthAndInit saved under the same key.
                cacheAuthCode = SpUtils.getString(context, "asr-authcode-on-" + langType + appId + deviceId);
            }

            StringBuilder useLm = new StringBuilder();
            String type = onlineAuth ? "online" : "offline";
            Errors.Err err = JNIImpl.init(context, langType, cacheAuthCode, langType, sampleRate, type, useLm);
            if (err.success()) {
                loadedModel.add(langType);
                initListener.onInitSuccess();
            } else {
                System.out.println("init err = " + err);
                // Offline failures are reported at once. Online failures are held back so an
                // expired code can be retried before the listener hears anything.
                if (onlineAuth) {
                    System.out.println("err del langType1");
                    loadedModel.remove(langType);
                } else {
                    initListener.onInitFail(err);
                    System.out.println("err del langType2");
                    loadedModel.remove(langType);
                }

                // Online: clears the stored code, calls finish and fetches a new code, passing the
                // current retry budget. Offline: the failure was already reported, and clearing
                // the stored code makes the next init request a fresh one.
                if (err.equals(Errors.errAuthExpired)) {
                    if (onlineAuth) {
                        SpUtils.save(context, "asr-authcode-on-" + langType + appId + deviceId, ""); // 清除联网识别码
                        finish(langType,"s",16000); // finish
                        System.out.println("errAuthExpired langType1");
                        loadedModel.remove(langType);
                        onlineAuthAndInit(context, appId, langType, sampleRate, retryNum--, initListener);
                    } else {
                        SpUtils.save(context, "asr-authcode-off-" + authCode, ""); // 清除离线识别码
                        finish(langType,"s",16000); // finish
                        System.out.println("errAuthExpired langType2");
                        loadedModel.remove(langType);
                    }
                } else if (onlineAuth) {
                    initListener.onInitFail(err);
                }
            }
        }
    }

    private void clearAuthCode() {
    }

    /**
     * Needs a "lang_type" string in params, and returns errOfflineModelNotLoaded when that
     * language is not in loadedModel.
     */
    Errors.Err start(JsonObject params) {
        String langType = params.get("lang_type").getAsString();
        System.out.println("完成的 langType = " + loadedModel);
        System.out.println("传入的 langType = " + langType);
        if (!loadedModel.contains(langType)) return Errors.errOfflineModelNotLoaded;
        // Uses the mode, appId, deviceId and authCode left by the last init, so start must follow
        // a successful init on this instance.
        if (onlineAuth) {
            cacheAuthCode = SpUtils.getString(context, "asr-authcode-on-" + langType + appId + deviceId);
        } else {
            cacheAuthCode = SpUtils.getString(context, "asr-authcode-off-" + authCode);
        }
        return JNIImpl.start(params, cacheAuthCode, onlineAuth, context);
    }

    /**
     * feed and stop both pass to JNIImpl.feed. The boolean marks whether this chunk is the last of
     * the stream: false here and true in stop.
     */
    Errors.Err feed(byte[] data, String langType, boolean enableWords, FeedListener listener) {
        return JNIImpl.feed(data, false, langType, enableWords, listener::onResult);
    }

    Errors.Err stop(byte[] data, String langType, boolean enableWords, FeedListener listener) {
        return JNIImpl.feed(data, true, langType, enableWords, listener::onResult);
    }

    /**
     * The language is removed from the list before the native release, so start rejects it from
     * then on.
     */
    void releaseCurrent(String langType) {
        loadedModel.remove(langType);
        System.out.println("release langType");
        JNIImpl.releaseCurrent(langType);
    }

    /**
     * Only a listed language is finished natively, and the s argument is not read.
     */
    public void finish(String lang,String s,int sampleRate){
        if(loadedModel.contains(lang)) {
            System.out.println("finish langType");
            JNI.finish(context,lang,sampleRate);
            loadedModel.remove(lang);
        }
    }

    /**
     * Empties the list of every language before calling the native finishAll.
     */
    public void finishAll(){
        loadedModel.clear();
        JNI.finishAll();
    }

    void releaseAll() {
        loadedModel.clear();
        JNIImpl.releaseAll();
    }

    private boolean empty(String str) {
        return str == null || str.trim().isEmpty();
    }

    interface InitListener {
        void onInitSuccess();

        void onInitFail(Errors.Err err);
    }

    interface FeedListener {
        void onResult(String result);
    }
}
