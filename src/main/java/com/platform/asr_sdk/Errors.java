/*
 * Defines the SDK's error catalogue as shared Err constants, each pairing a numeric code string
 * with an English message, plus the Err value type itself. Callers return a constant directly or
 * derive a copy with extra text through addMsg or addMsgs, which build new instances so the shared
 * constants keep their messages. Err identity rests on the code alone: equals, hashCode and
 * success() all ignore the message.
 */
package com.platform.asr_sdk;

import androidx.annotation.NonNull;

import java.util.Objects;

public class Errors {

    /**
     * 处理成功
     */
    public static final Err success = new Err("00000", "success");

    /**
     * 缺少Token
     */
    public static final Err errLangNotAuth = new Err("110000", "Token Missing");
    /**
     * 生成token错误
     */
    public static final Err errCreateTokenFail = new Err("110006", "Failed To Create Token");
    /**
     * 鉴权失败
     */
    public static final Err errAuthError = new Err("110104", "Authorization Failed");

    /**
     * 授权过期
     */
    public static final Err errAuthExpired = new Err("110103", "Authorization Expired");

    /**
     * 授权码无效
     */
    public static final Err errInvalidAuthCode = new Err("110101", "Invalid Activation Code");

    /**
     * 网络错误
     */
    public static final Err errNetwork = new Err("120000", "Network Error");

    /**
     * websocket 连接失败
     */
    public static final Err errWsConnFail = new Err("120002", "Network Disconnected");

    /**
     * 缺少录音权限
     */
    public static final Err errLackRecordingPermission = new Err("130000", "Lack Of Recording Permissions");

    /**
     * 初始化模型时缺少授权码
     */
    public static final Err errInitModelEmptyAuthCode = new Err("110110", "Offline Activation Code Cannot Be Null");

    public static final Err errRecorderUninit = new Err("130001", "Microphone is not initialized, please call initRecorder after obtaining recording permissions");

    /**
     * 缺少app id/app secret
     */
    public static final Err errEmptyAppIdAppSecret = new Err("140004", "APP ID/APP Secret Cannot Be Null");

    /**
     * 未设置监听器
     */
    public static final Err errNullListener = new Err("140005", "Listener is null, please call setListener method first");

    /**
     * 不能为空 initListener.
     */
    public static final Err errNullInitListener = new Err("140006", "InitListener Cannot Be Null");

    /**
     * 缺少网络权限
     */
    public static final Err errLackInternetPermission = new Err("120001", "Lack Of Network Permissions");
    /**
     * 无网络連接
     */
    public static final Err errNoInternetConnection = new Err("120003", "No Network Connection");



    /**
     * 初始化模型失败
     */
    public static final Err errOfflineInitModelFail = new Err("140001", "Initialization Failed");

    /**
     * Shares code 140001 with errOfflineInitModelFail, and since Err.equals compares codes only,
     * the two compare equal and are told apart only by their message.
     */
    public static final Err errOfflineInitSessionFail = new Err("140001", "Initialization Failed Verfication failed");

    public static final Err errOfflineResetSessionFail = new Err("230200", "Recognition Failed");
    
    public static final Err errOfflineModelNotLoaded = new Err("140002", "Please Load The Model First");

    /**
     * 参数错误
     */
    public static final Err errParams1 = new Err("200000", "Invalid Parameter");
    /**
     * Same code and message as errParams1, so the two are interchangeable under equals.
     */
    public static final Err errParams = new Err("200000", "Invalid Parameter");
    public static final Err errParams2 = new Err("200002", "Invalid Parameter Type");
    /**
     * 模型数量超出限制
     */
    public static final Err getErrInitModelAll = new Err("110102", "Model Count Exceeds Limit");
    public static final Err errOffStart = new Err("230400", "Invalid Calling Sequence");
    public static final Err errEmptyNumNull = new Err("140003", "Insufficient Storage Available");


    public static Err newErr(String code, String msg) {
        return new Err(code, msg);
    }

    /**
     * Maps a native return value to an Err: the five listed values yield errAuthError with code
     * appended, so ret -40001 with code "X" gives 110104 and "Authorization Failed:X"; any other
     * ret uses code itself as the error code with an empty message.
     */
    public static Err getJniError(int ret, String code) {
        switch (ret) {
            case -40001:
            case -40002:
            case -40003:
            case -11003:
            case -40004:
                return errAuthError.addMsg(code);
            default:
                return newErr(code, "");
        }
    }

    public static class Err{
        private final String code;
        private String msg;

        public Err(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        /**
         * Returns a new Err with the same code and the given text appended after a colon, e.g.
         * errNetwork.addMsg("timeout") gives the message "Network Error:timeout"; the receiver is
         * unchanged.
         */
        public Err addMsg(String msg) {
            return newErr(this.code, this.msg + ":" + msg);
        }

        /**
         * Unlike addMsg, puts the given text before the existing message, joined by a space:
         * errParams1.addMsgs("hotwords_id") yields "hotwords_id Invalid Parameter".
         */
        public Err addMsgs(String msg) { return newErr(this.code, msg + " " + this.msg); }

        /**
         * True only when the code is "00000", the code of Errors.success, whatever the message.
         */
        public boolean success() {
            return Errors.success.code.equals(code);
        }

        @NonNull
        @Override
        public String toString() {
            return code + "-" + msg;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Err err = (Err) o;
            // The message is ignored, so a derived error such as errAuthError.addMsg("x") equals
            // errAuthError itself; hashCode below also uses only the code to stay consistent with
            // this.
            return Objects.equals(code, err.code);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code);
        }

    }
}
