/*
 * Checks the zpc cloud path, which onActivityCreated takes when the apk's channel data names it.
 * initOnAndOffTheCloud sets MessageSdkHelper's init error and cloud flag. It then reads
 * CloudSdkHelper's static flags and the page's isCloudGame to see when init succeeds and when a
 * game counts as cloud. payGoesToTheHost checks that onCloudGamePay passes the url to
 * MessageSdkHelper only for a zpc channel.
 */
package com.sy277.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sy277.example.Example;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.ui.JavaScriptinterface;
import com.xcloudplay.messagesdk.MessageSdkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZhiPianCloudTest {

    /**
     * Builds a fresh game activity and writes the given channel JSON into it with writeV1Apk
     * before the SDK reads it.
     */
    private static Activity game(String channel) throws Exception {
        Activity game = Robolectric.buildActivity(Example.GameActivity.class).setup().get();
        SdkTestSupport.writeV1Apk(game, channel);
        return game;
    }

    @Test
    public void initOnAndOffTheCloud() throws Exception {
        Activity game = game("{\"tgid\":\"t1\",\"cloud\":\"zpc\"}");
        JavaScriptinterface page = new JavaScriptinterface(game);
        // 同一个类的方法共用 CloudSdkHelper 的静态状态
        CloudSdkHelper.isZhiPianSDKInitOk = false;
        CloudSdkHelper.isCloudGame = false;

        // A set init error makes init fail. It is cleared afterwards so the next call can succeed.
        MessageSdkHelper.setInitError("no host");
        SY277SDK.getInstance().onActivityCreated(game);
        assertFalse(CloudSdkHelper.isZhiPianSDKInitOk);
        MessageSdkHelper.setInitError(null);

        // 不在云端：初始化成功，不是云游戏；成功后再 init 什么也不做
        SY277SDK.getInstance().onActivityCreated(game);
        assertTrue(CloudSdkHelper.isZhiPianSDKInitOk);
        assertEquals(0, page.isCloudGame());
        // isCloudGame stays 0 here even with the cloud flag on. Only after isZhiPianSDKInitOk is
        // reset does the next init read the flag and report 1.
        MessageSdkHelper.setRunningOnCloud(true);
        SY277SDK.getInstance().onActivityCreated(game);
        assertEquals(0, page.isCloudGame());

        CloudSdkHelper.isZhiPianSDKInitOk = false;
        SY277SDK.getInstance().onActivityCreated(game);
        assertTrue(CloudSdkHelper.isZhiPianSDKInitOk);
        assertEquals(1, page.isCloudGame());
        // A cloud game is still not reported as an emulator.
        assertEquals(0, page.isEmulator());
    }

    @Test
    public void payGoesToTheHost() throws Exception {
        Activity game = game("{\"tgid\":\"t1\"}");
        SY277SDK.getInstance().onActivityCreated(game);
        // Without cloud in the channel the pay url must not reach MessageSdkHelper; with zpc it
        // must arrive unchanged.
        new JavaScriptinterface(game).onCloudGamePay("http://127.0.0.1/pay?o=1");
        assertNull(MessageSdkHelper.getLastPaymentUrl());

        game = game("{\"tgid\":\"t1\",\"cloud\":\"zpc\"}");
        SY277SDK.getInstance().onActivityCreated(game);
        new JavaScriptinterface(game).onCloudGamePay("http://127.0.0.1/pay?o=2");
        assertEquals("http://127.0.0.1/pay?o=2", MessageSdkHelper.getLastPaymentUrl());
    }
}
