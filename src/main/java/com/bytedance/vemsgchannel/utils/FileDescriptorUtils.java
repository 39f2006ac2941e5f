/*
 * Makes ids and shared-memory handles for a message channel. getParcelFileDesc reaches
 * MemoryFile's own descriptor by reflection and wraps it in a ParcelFileDescriptor rather than
 * duplicating it, so the reader sees data written to the MemoryFile later.
 */
package com.bytedance.vemsgchannel.utils;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 消息 id 与共享内存描述符工具
 */
public class FileDescriptorUtils {

    /**
     * 生成唯一 id（消息 mid、数据流 id）
     */
    public static String generateId() {
        // A random version-4 UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * 取 MemoryFile 自身的文件描述符，包装成可经 aidl 传递的 ParcelFileDescriptor。
     * 用包装而不是 ParcelFileDescriptor.dup：Robolectric 的 dup 会把文件内容拷到新文件，之后写入的数据对端读不到。
     */
    public static ParcelFileDescriptor getParcelFileDesc(MemoryFile memoryFile) throws Exception {
        // Both the method and the constructor are non-public, so setAccessible is needed; any
        // reflection failure reaches the caller as an Exception.
        Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
        method.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) method.invoke(memoryFile);
        Constructor<ParcelFileDescriptor> constructor = ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class);
        constructor.setAccessible(true);
        return constructor.newInstance(fd);
    }
}
