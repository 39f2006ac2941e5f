/*
 * Checks account storage driven from the login page through JavaScriptinterface. Saved accounts
 * are kept per appid and listed as JSON in save order. A repeat save replaces the entry and moves
 * it last, and accounts are deleted by username. The default appid comes from init's SDK info.
 */
package com.sy277.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.sy277.example.Example;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.ui.JavaScriptinterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** 登录页经 sdkcall 存、列、替换、删账号；本游戏 appid 来自 init 的 SDK 信息（"1"） */
    @Test
    public void savedAccountsThroughSdkcall() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start().init();
        SY277SDK.getInstance().login(s.game);
        JavaScriptinterface page = new JavaScriptinterface(Example.open(Example.started(s.game)));

        // An empty store lists as an empty string, not []. An appid whose accounts were all
        // deleted lists as [] at the end.
        assertEquals("", page.getSdkUser());
        page.saveSdkUser("a", "pa");
        page.saveSdkUser("b", "pb");
        // The three-argument form saves under appid 2, so c appears only in that appid's list.
        page.saveSdkUser("c", "pc", "2");
        assertEquals("[{\"username\":\"a\",\"password\":\"pa\",\"appid\":\"1\"},"
                + "{\"username\":\"b\",\"password\":\"pb\",\"appid\":\"1\"}]", page.getSdkUser());
        assertEquals("[{\"username\":\"c\",\"password\":\"pc\",\"appid\":\"2\"}]", page.getSdkUser("2"));

        // 同名再存：替换，且成为最新的一个
        Thread.sleep(2);
        page.saveSdkUser("a", "pa2");
        assertEquals("[{\"username\":\"b\",\"password\":\"pb\",\"appid\":\"1\"},"
                + "{\"username\":\"a\",\"password\":\"pa2\",\"appid\":\"1\"}]", page.getSdkUser());

        page.delSdkUser("b");
        // Deleting c without an appid still removes it from appid 2's list, as the final assertion
        // shows.
        page.delSdkUser("c");
        assertEquals("[{\"username\":\"a\",\"password\":\"pa2\",\"appid\":\"1\"}]", page.getSdkUser());
        assertEquals("[]", page.getSdkUser("2"));
        // 明文密码不放在外部存储
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sy277/SDK_USERS").exists());
        s.stop();
    }
}
