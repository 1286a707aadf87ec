/*
 * Sends asynchronous HTTP posts, as JSON or as multipart form data, through one shared
 * OkHttpClient, and answers two questions about the Android context: whether INTERNET permission
 * is granted and whether an active network is connected. Posts are only enqueued, so callers never
 * block here; the response or failure arrives on the Callback they pass.
 */
package com.platform.asr_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP helpers on OkHttp. Every request is asynchronous and answers through the given Callback.
 */
public class HttpUtils {
    public static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for every request, so all posts share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static boolean hasInternetPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give false rather than
        // throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void postJson(String url, String json, Callback callback) {
        // Delegates with an empty header map, so only the JSON content type is set.
        postJson(url, json, new HashMap<>(), callback);
    }

    public static void postJson(String url, String json, Map<String, String> headers, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header replaces any earlier value of the same name, so each map entry yields exactly
            // one header.
            builder.header(header.getKey(), header.getValue());
        }
        // enqueue returns at once; OkHttp calls the callback later on its own thread.
        client.newCall(builder.build()).enqueue(callback);
    }

    /**
     * Posts the fields and the file, under the part name "file", as multipart/form-data.
     */
    public static void postFormFile(String url, Map<String, String> fields, File file, MediaType type, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // A null field value is sent as an empty string.
            body.addFormDataPart(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        body.addFormDataPart("file", file.getName(), RequestBody.create(file, type));
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(callback);
    }
}
