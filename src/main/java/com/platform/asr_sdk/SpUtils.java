package com.platform.asr_sdk;

import android.content.Context;

/**
 * String settings of the SDK (tokens, auth codes) in the app's SharedPreferences.
 */
public class SpUtils {
    private static final String NAME = "asr_sdk";

    /**
     * Never null: a missing key gives "".
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void save(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
