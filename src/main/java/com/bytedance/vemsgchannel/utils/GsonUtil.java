/*
 * Wraps one shared Gson instance. The Class overload catches parse errors and returns null, while
 * the Type overload lets them reach the caller, so callers pick an overload by how they want bad
 * input handled.
 */
package com.bytedance.vemsgchannel.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson 序列化工具
 */
public class GsonUtil {
    /**
     * Gson instances are thread-safe, so this one is reused for every call.
     */
    private static final Gson sGson = new Gson();

    /**
     * 解析失败返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return sGson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.e("fromJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析失败抛出异常，由调用方处理（消息格式错误）
     */
    public static <T> T fromJson(String json, Type type) {
        return sGson.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return sGson.toJson(obj);
    }
}
