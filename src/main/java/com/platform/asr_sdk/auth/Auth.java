/*
 * Gets an access token for an app id and secret, and caches the server's JSON reply in shared
 * preferences under "asr-token-json-" plus the app id. getToken sorts the cached reply by its
 * expiration time. A fresh token comes straight from the cache, an expired one makes createToken
 * send a signed POST, and one within three days of expiry is returned from the cache while a
 * refresh runs. On success createToken stores the reply, which isTokenExpired and getCacheToken
 * later read. After a network failure createToken waits three seconds and retries.
 */
package com.platform.asr_sdk.auth;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.platform.asr_sdk.BuildConfig;
import com.platform.asr_sdk.Constants;
import com.platform.asr_sdk.Errors;
import com.platform.asr_sdk.HttpUtils;
import com.platform.asr_sdk.SpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {
    /**
     * isTokenExpired builds its cache key from this field, not from the appId argument passed to
     * getToken.
     */
    private final String appId;
    private final String appSecret;

    public Auth(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Result of isTokenExpired; ABOUT_TO_EXPIRE covers the last three days before expiration_time.
     */
    enum ExpireType {
        UNEXPIRED, EXPIRED, ABOUT_TO_EXPIRE
    }

    /**
     * In the ABOUT_TO_EXPIRE path onGetToken can be called twice: first with the cached token,
     * then with the refreshed one.
     */
    public interface Listener {
        void onGetToken(String token);

        void onError(String code, String errMsg);
    }

    /**
     * Compares current Unix seconds with data.expiration_time in the cached JSON; a missing, blank
     * or unparseable entry counts as EXPIRED, so a new token is requested.
     */
    private ExpireType isTokenExpired(Context context) {
        String tokenJson = SpUtils.getString(context, "asr-token-json-" + appId);
        if (tokenJson == null || tokenJson.trim().isEmpty()) {
            return ExpireType.EXPIRED;
        }

        long currentTime = System.currentTimeMillis() / 1000L;

        long expireTime = 0;
        try {
            JSONObject jsonObject = new JSONObject(tokenJson);
            JSONObject data = jsonObject.getJSONObject("data");
            expireTime = data.getLong("expiration_time");
        } catch (JSONException e) {
            return ExpireType.EXPIRED;
        }

        // 259200 seconds is 3 × 86400. With expiration_time 1,000,000 and now 800,000, the
        // threshold is 740,800, so the result is ABOUT_TO_EXPIRE; at 700,000 it is UNEXPIRED; at
        // 1,000,000 or later it is EXPIRED.
        final long threeDays = 259200L;
        if (currentTime >= expireTime) {
            return ExpireType.EXPIRED;
        } else if (currentTime >= (expireTime - threeDays)) {
            return ExpireType.ABOUT_TO_EXPIRE;
        } else {
            return ExpireType.UNEXPIRED;
        }
    }

    /**
     * 获取令牌
     *
     * @param context        上下文
     * @param appId          应用ID
     * @param appSecret      应用密钥
     * @param listener       获取结果监听
     */
    public void getToken(final Context context, String appId, final String appSecret, final Listener listener) {
        ExpireType expireType = isTokenExpired(context);

        switch (expireType) {
            case UNEXPIRED:// 如果未过期,直接从缓存中取出
                getCacheToken(context, appId, listener);
                break;
            case EXPIRED:
                // 如果已过期,重新创建
                createToken(context, appId, appSecret, 2, new Listener() {
                    @Override
                    public void onGetToken(String token) {
                        listener.onGetToken(token);
                    }

                    @Override
                    public void onError(String code, String errMsg) {
                        listener.onError(code, errMsg);
                    }
                });
                break;
            case ABOUT_TO_EXPIRE:
                // 如果将要过期,先从缓存中取出并返回可用，同时创建新的token，以供下次使用。
                getCacheToken(context, appId, listener);
                // -1 marks a background refresh. Its errors are dropped, and after a network
                // failure it keeps retrying while the cached token is still usable.
                createToken(context, appId, appSecret, -1, new Listener() {
                    @Override
                    public void onGetToken(String token) {
                        listener.onGetToken(token);
                    }

                    @Override
                    public void onError(String code, String errMsg) {

                    }
                });
                break;
        }
    }

    /**
     * Returns without calling the listener when nothing is cached; a JSON error is only printed,
     * so the listener hears nothing then either.
     */
    private void getCacheToken(Context context, String appId, Listener listener) {
        String json = SpUtils.getString(context, "asr-token-json-" + appId);
        if (null == json || empty(json)) {

            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.getJSONObject("data");
            String token = data.getString("token");
            listener.onGetToken(token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean empty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * After a network failure, a retryTimes above 0 is the number of further attempts and 0
     * reports errNetwork. -1 retries with -1 until the cached token expires, then continues with
     * 2.
     */
    public void createToken(final Context context, final String appId, final String appSecret, final int retryTimes, final Listener listener) {
        System.out.println("create token...");

        // Each failed precondition is reported through onError and no request is sent.
        if (empty(appId) || empty(appSecret)) {
            listener.onError(Errors.errEmptyAppIdAppSecret.getCode(), Errors.errEmptyAppIdAppSecret.getMsg());
            return;
        }

        if (!HttpUtils.hasInternetPermission(context)) {
            listener.onError(Errors.errLackInternetPermission.getCode(), Errors.errLackInternetPermission.getMsg());
            return;
        }

        if (!HttpUtils.isConnectedToInternet(context)) {
            listener.onError(Errors.errNoInternetConnection.getCode(), Errors.errNoInternetConnection.getMsg());
            return;
        }

        JsonObject json = new JsonObject();
        final String nonce = UUID.randomUUID().toString();
        final long timeStamp = System.currentTimeMillis() / 1000L;

        json.addProperty("app_id", appId);
        json.addProperty("timestamp", timeStamp);

        String sign = getSignature(appId, nonce, Long.toString(timeStamp), appSecret);

        json.addProperty("signature", sign);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("sdk", "android");
        headers.put("version", BuildConfig.VersionName);
        headers.put("os", "Android " + Build.VERSION.RELEASE);

        HttpUtils.postJson(Constants.getTokenUrl(), json.toString(), headers, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                try {
                    // Sleeps on the HTTP callback's thread for three seconds before the next
                    // attempt.
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (retryTimes > 0) {
                    createToken(context, appId, appSecret, retryTimes - 1, listener);
                } else if (retryTimes == -1) {
                    int retry = retryTimes;
                    if (isTokenExpired(context) == ExpireType.EXPIRED) {
                        retry = 2;
                    }
                    createToken(context, appId, appSecret, retry, listener);
                } else {
                    listener.onError(Errors.errNetwork.getCode(), Errors.errNetwork.getMsg());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Rsp rsp = new Rsp();
                // The body is read once as a string so that it can be parsed and also stored
                // unchanged.
                String tokenJson = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(tokenJson);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("message");
                    rsp.setStatus(status);
                    rsp.setMessage(msg);
                    Rsp.DataBean bean = new Rsp.DataBean();
                    if(jsonObject.has("data")) {
                        Object obj = jsonObject.get("data");
                        // JSONObject.get returns JSONObject.NULL for a JSON null, and its string
                        // form is "null". A reply with data: null therefore keeps only status and
                        // message, and nothing is cached.
                        if(!obj.toString().equals("null")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            bean.setAppId(data.getString("app_id"));
                            bean.setToken(data.getString("token"));
                            bean.setExpireTime(data.getInt("expiration_time"));
                            rsp.setData(bean);

                            // Only the full JSON key is read back by isTokenExpired and
                            // getCacheToken; this class never reads the bare token key.
                            SpUtils.save(context, "asr-token-" + appId, bean.getToken());
                            SpUtils.save(context, "asr-token-json-" + appId, tokenJson);

                            System.out.println("saveappId = " + appId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    rsp.setStatus(Errors.errCreateTokenFail.getCode());
                    rsp.setMessage(Errors.errCreateTokenFail.getMsg());
                }

                // "000000" means success. A body that did not parse is reported as
                // errCreateTokenFail. Status 10001 gets the SDK's own message.
                if (!"000000".equals(rsp.getStatus())) {
                    String status = rsp.getStatus();
                    if (status != null) {
                        switch (status) {
                            case "10001":
                                rsp.setMessage(Errors.errCreateTokenFail.getMsg());
                                break;
                        }
                        listener.onError(rsp.getStatus(), rsp.getMessage());
                    }
                } else {
                    listener.onGetToken(rsp.getData().getToken());
                }
            }
        });
    }

    /**
     * Signs "app_id=…&secret=…&timestamp=…" with an HMAC keyed by the secret and Base64-encodes
     * the result. trim drops the trailing newline that Base64.DEFAULT appends.
     */
    private static String getSignature(String appId, String nonce, String timeStamp, String appSecret) {

        String plaintext = "app_id=" + appId + "&secret=" + appSecret + "&timestamp=" + timeStamp;

        byte[] signArr = HmacSha1Signature.calculateRFC2104HMAC(plaintext, appSecret);
        return Base64.encodeToString(signArr, Base64.DEFAULT).trim();
    }
}
