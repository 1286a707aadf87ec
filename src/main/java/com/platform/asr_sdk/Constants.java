/*
 * Builds service endpoints from an https or wss scheme plus a host. The token and WebSocket
 * addresses choose their host from Asr.pro_environment, while the activation and error-upload
 * addresses always use one fixed host.
 */
package com.platform.asr_sdk;

public class Constants {
    static final boolean release = true;

    private static String getBaseUrl() {
        if (Asr.pro_environment) {
            return "api.voice.speech-partner.example";
        }
        return "api.tmp.asr-vendor.example";
    }

    public static String getTokenUrl() {
        return https() + getBaseUrl() + "/platform/v1/auth/online/token";
    }

    public static String getAuthUrl() {
        return https() + "api.asr-vendor.example/platform/v1/auth/online/activate";
    }

    public static String getUploadUrl() {
        return https() + "api.asr-vendor.example/platform/v1/monitor/error/push";
    }

    public static String getws() {
        return ws() + getBaseUrl() + "/v1/asr/ws";
    }

    private static String https() {
        return "https://";
    }

    private static String ws() {
        return "wss://";
    }
}
