/*
 * Drives the SDK the way a game would, inside Robolectric tests. start() brings up PlatformServer,
 * points Constant.REQUEST_URL at it, builds the game Activity and registers a recording callback.
 * init() and login() then call the SDK and wait until the matching callback arrives. start() must
 * run first, because both use game, and stop() shuts the server down. writeV1Apk builds a tiny APK
 * whose ZIP comment carries channel JSON and points the context at it.
 */
package com.sy277.sdk;

import static com.sy277.example.Example.await;
import static com.sy277.example.Example.started;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sy277.example.Example;
import com.sy277.sdk.api.Constant;
import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.ui.JavaScriptinterface;
import com.sy277.stub.PlatformServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 测试共用：平台服务器替身、记下每个回调的 SY277Callback、初始化与登录（走游戏的调用和页面的 sdkcall）。
 * 等待、取打开的页面、建页面用 Example 的 await / started / open。
 */
public class SdkTestSupport {

    /** 记下 SDK 交回的每个回调，如 "onInit(true, init success)" */
    public static class Calls implements SY277Callback {
        /**
         * Copy-on-write so a test thread can scan the list while callbacks append to it.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * A prefix match lets a test wait for a callback of one kind; for example, has("onInit(")
         * matches either outcome of onInit.
         */
        public boolean has(String prefix) {
            for (String call : calls) {
                if (call.startsWith(prefix)) return true;
            }
            return false;
        }

        public String last() {
            // Returns null when no callback has been recorded yet.
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }

        @Override
        public void onInit(boolean isSuccess, String msg) {
            calls.add("onInit(" + isSuccess + ", " + msg + ")");
        }

        @Override
        public void onLogin(boolean isSuccess, String username, String token, String msg) {
            calls.add("onLogin(" + isSuccess + ", " + username + ", " + token + ", " + msg + ")");
        }

        @Override
        public void onPay(boolean isSuccess, String msg) {
            calls.add("onPay(" + isSuccess + ", " + msg + ")");
        }

        @Override
        public void onExit(boolean isSuccess, String msg) {
            calls.add("onExit(" + isSuccess + ", " + msg + ")");
        }

        @Override
        public void onUserLogout() {
            calls.add("onUserLogout()");
        }
    }

    public final PlatformServer server = new PlatformServer();
    public final Calls callback = new Calls();
    public Activity game;

    /** 起服务器替身，REQUEST_URL 指向它，建游戏 Activity，注册回调，onActivityCreated */
    public SdkTestSupport start() throws Exception {
        server.start();
        // Requests that the SDK builds from REQUEST_URL now reach this server.
        Constant.REQUEST_URL = server.url();
        game = Robolectric.buildActivity(Example.GameActivity.class).setup().get();
        SY277SDK.getInstance().registerCallback(callback);
        SY277SDK.getInstance().onActivityCreated(game);
        return this;
    }

    /** init 并等 onInit */
    public SdkTestSupport init() throws Exception {
        SY277SDK.getInstance().init(game, "1", "1001", "test-secret");
        await(() -> callback.has("onInit("));
        return this;
    }

    /** 打开登录页，页面答 loginCallBack ok，等 onLogin；返回登录页的 Intent */
    public Intent login(String username, String token) throws Exception {
        SY277SDK.getInstance().login(game);
        Intent page = started(game);
        // username and token are pasted into the JSON unescaped, so they must not contain quotes
        // or backslashes.
        new JavaScriptinterface(Example.open(page)).loginCallBack(
                "{\"state\":\"ok\",\"data\":{\"username\":\"" + username + "\",\"token\":\"" + token + "\"}}");
        await(() -> callback.has("onLogin("));
        return page;
    }

    /**
     * 把渠道 JSON 按 v1 写进一个小 APK（ZIP 注释：[内容][内容长度 2 字节小端][V1_MAGIC]），
     * 并让 context 的 ApplicationInfo.sourceDir 指向它
     */
    public static File writeV1Apk(Context context, String channelJson) throws IOException {
        File apk = File.createTempFile("channel", ".apk");
        byte[] content = channelJson.getBytes(StandardCharsets.UTF_8);
        // Worked size: a 30-byte channel JSON gives a 40-byte comment. Bytes 0-29 hold the
        // content, bytes 30-31 the length 30 as 0x1E 0x00, and bytes 32-39 the 8-byte magic.
        ByteBuffer comment = ByteBuffer.allocate(content.length + 2 + 8).order(ByteOrder.LITTLE_ENDIAN);
        // The length is stored as a short, so content must fit in 32767 bytes to read back as a
        // positive number.
        comment.put(content).putShort((short) content.length).put("ltlovezh".getBytes(StandardCharsets.US_ASCII));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(1);
            zip.closeEntry();
            zip.setComment(new String(comment.array(), StandardCharsets.ISO_8859_1));
        }
        // SDK code that reads the APK through ApplicationInfo.sourceDir now opens this file.
        context.getApplicationInfo().sourceDir = apk.getPath();
        return apk;
    }

    public void stop() {
        server.stop();
    }
}
