/*
 * Checks the cloud-game handshake for an apk whose channel data names cloud hsc. Once the SDK
 * starts it sends an auth message, then answers each yqauth message with auth_err or auth_ok. It
 * appends the accepted uid and token to the login url, and forwards cloud pay urls as pay
 * messages. ConnectionService records every outgoing message, and auth and lastText read the
 * newest one.
 */
package com.sy277.sdk.core;

import static com.sy277.example.Example.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.bytedance.vemsgchannel.MessageChannelTest;
import com.bytedance.vemsgchannel.api.VeMessage;
import com.bytedance.vemsgchannelservice.message.ConnectionService;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.ui.JavaScriptinterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HuoShanCloudTest {

    /** 客户端发来 yqauth，返回游戏答给客户端的消息 */
    static String auth(String payload) {
        // The payload is Base64-encoded without line breaks after the yqauth: prefix. The main
        // looper is then idled so the reply is sent before it is read.
        ConnectionService.sendMessage("yqauth:" + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP), false);
        shadowOf(Looper.getMainLooper()).idle();
        return lastText();
    }

    static String lastText() {
        // Reads the newest recorded message; an empty list would throw.
        VeMessage m = ConnectionService.messages.get(ConnectionService.messages.size() - 1);
        return m.text;
    }

    @Test
    public void authLoginAndPay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears messages recorded by earlier tests, so lastText sees only this test's traffic.
        ConnectionService.reset();
        MessageChannelTest.register(app);
        SdkTestSupport.writeV1Apk(app, "{\"cloud\":\"hsc\"}");
        SdkTestSupport s = new SdkTestSupport().start();
        await(() -> CloudSdkHelper.isCloudGame);
        assertTrue(CloudSdkHelper.isCloudGame);
        assertEquals("{\"type\":\"auth\"}", lastText());

        // Worked example: a=1&b=2 has no uid or token and is refused. uid=7&token=abc is accepted
        // and later reappears at the end of the login url.
        assertEquals("{\"type\":\"auth_err\"}", auth("a=1&b=2"));
        assertEquals("{\"type\":\"auth_ok\"}", auth("uid=7&token=abc"));
        s.init();
        String url = s.login("u1", "t1").getStringExtra("url");
        assertTrue(url, url.endsWith("&uid=7&token=abc"));

        new JavaScriptinterface(s.game).onCloudGamePay("alipays://pay?x=1");
        assertEquals("{\"type\":\"pay\",\"payUrl\":\"alipays://pay?x=1\"}", lastText());
        s.stop();
    }
}
