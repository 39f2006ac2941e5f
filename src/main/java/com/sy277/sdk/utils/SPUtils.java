/*
 * Wraps one private SharedPreferences file, chosen by name, for reading and writing strings.
 */
package com.sy277.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名字打开的 SharedPreferences 文件
 */
public class SPUtils {
    private SharedPreferences sp;

    public SPUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A key that was never stored reads as an empty string, not null.
        return sp.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but the new value can be read from memory at
        // once.
        sp.edit().putString(key, value).apply();
    }
}
