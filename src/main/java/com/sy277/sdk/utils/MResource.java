/*
 * Resolves a resource id at run time from its type and name in the host package. getIdentifier
 * returns 0 when nothing matches.
 */
package com.sy277.sdk.utils;

import android.content.Context;

/**
 * 按名字查找资源 id（SDK 以资源形式打入游戏包，不直接引用 R）
 */
public class MResource {

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
