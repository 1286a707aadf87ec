/*
 * Runs the SDK's online activation for the "asr" category. onlineAuth builds a JSON input, passes
 * it to JNI.onlineAuth for an encoded machine code, posts that code to the activation endpoint
 * through HttpUtils, and runs each returned authCode through JNI.onlineCheck before reporting to
 * an AuthListener. Results arrive only through the listener, which may be called several times for
 * one request. The remaining static methods hand straight through to JNI for offline activation
 * and device codes.
 */
package com.platform.asr_sdk;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrAuth {
    static void onlineAuth(Context context, String key, String type, int sampleRate,AuthListener listener) {
        //生成SaaS注册请求数据
        JSONObject jsonParam = new JSONObject();
        JSONArray machine_code = new JSONArray();
        JSONObject MCInput = new JSONObject();
        // Formats the timestamp as "yyyy-MM-dd HH:mm:ss" in the device's default time zone; it is
        // sent to JNI as text.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date date = new Date();
        new ArrayList<>();
        String currTime = ft.format(date);

        try {
            MCInput.put("timestamp", currTime);
            MCInput.put("key", key);
            MCInput.put("id", JNI.getAndroidId(context));
            MCInput.put("platform", 1);

            JSONObject authContent = new JSONObject();
            authContent.put("category", "asr");
            authContent.put("project", type);
            MCInput.put("authContent", authContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This JNI call runs before the permission and connectivity checks below, so it happens
        // even when no request is sent. The returned text must be a JSON object holding
        // "encode_machine_info"; otherwise the cast or getAsString throws on the caller's thread.
        String machineCode = JNI.onlineAuth(MCInput.toString());
        JsonObject jsonObject = (JsonObject)JsonParser.parseString(machineCode);
        String encodeMachineInfo = jsonObject.get("encode_machine_info").getAsString();
        machine_code.put(encodeMachineInfo);

        try {
            // The request body is {"machineCode": [encodedInfo]}, a one-element array.
            jsonParam.put("machineCode", machine_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //检测应用是否拥有网络权限
        if (!HttpUtils.hasInternetPermission(context)) {
            listener.onError(Errors.errLackInternetPermission);
            return;
        }
        //检测设备是否处于联网状态
        if (!HttpUtils.isConnectedToInternet(context)) {
            listener.onError(Errors.errNoInternetConnection);
            return;
        }


        HttpUtils.postJson(Constants.getAuthUrl(), jsonParam.toString(), new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                e.printStackTrace();
                listener.onError(Errors.errNetwork);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");

                    // A non-success status reports an error but does not return, so any "data" in
                    // the same response is still processed and onAuth may follow.
                    if (!"000000".equals(status)) {
                        listener.onError(Errors.newErr(status, message));
                    }

                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (!data.toString().equals("null")) {


                            JSONArray authCodeArr = data.getJSONArray("authCode");

                            // Each authCode is checked separately. A check message containing
                            // "Success" calls onAuth with its "auth_code", and anything else calls
                            // onError built from "error_code" and the message.
                            for (int i = 0; i < authCodeArr.length(); i++) {
                                String authCode = authCodeArr.getString(i);
                                String check = JNI.onlineCheck(context, authCode);
                                JsonObject json = (JsonObject)JsonParser.parseString(check);
                                String msg = json.get("message").getAsString();
                                if (msg.contains("Success")) {
                                    String code = json.get("auth_code").getAsString();
                                    listener.onAuth(code);
                                } else {
                                    int error_code = json.get("error_code").getAsInt();
                                    listener.onError(Errors.getJniError(error_code, msg));
                                }
                            }


                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks status, message or a well-formed data
                    // array, ends here with no listener call.
                    e.printStackTrace();
                }
            }
        });
    }

    static String offlineAuth(Context context, String activationCode) {
        return JNI.offlineAuth(context, activationCode);
    }

    public static String getMachineCode(Context context) {
        return JNI.getMachineCode(context);
    }

    public static String getSixDigitCode(Context context) {
        return JNI.getSixDigitCode(context);
    }

    /**
     * Implementations should expect either method more than once per onlineAuth request.
     */
    interface AuthListener {
        void onError(Errors.Err err);

        void onAuth(String authCode);
    }
}
