/*
 * Holds the token server's reply as a mutable bean; the token itself sits in the nested DataBean
 * and is read through getData().getToken().
 */
package com.platform.asr_sdk.auth;

/**
 * The token server's answer: status, message and, on success, the token data.
 */
public class Rsp {
    private String status;
    private String message;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null until setData is called, as no default is assigned.
     */
    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Of its three fields only token has a getter here; appId and expireTime can be set but not
     * read through this class.
     */
    public static class DataBean {
        private String appId;
        private String token;
        private long expireTime;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }
    }
}
