/*
 * Checks SY277SDK.init against the local server and against ports nobody listens on. On success
 * the SDK info is stored, REQUEST_URL is kept and the secret becomes the sign key. An unreachable
 * host, an empty argument and a server refusal each give onInit(false) with their own message.
 * Before each test the fallback domains are pointed at dead ports, so only REQUEST_URL can answer.
 */
package com.sy277.sdk.core;

import static com.sy277.example.Example.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.api.Constant;
import com.sy277.sdk.model.SDKInfoBean;
import com.sy277.sdk.model.SDKModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /** 127.0.0.1 上没人听的端口 */
    static int deadPort() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket closes on return, leaving
        // nothing listening there, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** 备用域名都不答（"x@" 让 HostHelper 拼出的 sdk.x 成为用户名，请求落到本机的空端口） */
    @Before
    public void deadFallbacks() throws Exception {
        Constant.HTTPS_URLS = new String[]{"x@127.0.0.1:" + deadPort()};
        Constant.HTTP_URLS = new String[]{"x@127.0.0.1:" + deadPort()};
    }

    @Test
    public void initLoadsTheGameInfo() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start().init();
        // Waits on a prefix of the callback, then asserts the full text so that a failure prints
        // every recorded call.
        await(() -> s.callback.has("onInit(true"));
        assertTrue(s.callback.calls.toString(), s.callback.has("onInit(true, init success)"));
        assertTrue(SY277SDK.getInstance().checkInit());
        // 替身解出 data 后按所发的 appid / gameid 回答
        SDKInfoBean info = SDKModel.getInstance().getSDKInfo();
        assertEquals("1", info.getAppid());
        assertEquals("1001", info.getGameid());
        assertTrue(info.getLogin_url(), info.getLogin_url().startsWith(s.server.url() + "index.php/msdk/login?gameid=1001&"));
        // REQUEST_URL 答了就留着
        assertEquals(s.server.url(), Constant.REQUEST_URL);
        // secret 就是页面取的签名密钥
        assertEquals("test-secret", SDKModel.getInstance().getSignKey());
        s.stop();
    }

    @Test
    public void initFails() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start();
        SY277SDK sdk = SY277SDK.getInstance();

        // 谁都不答：REQUEST_URL 不变，onInit(false)
        String dead = "http://127.0.0.1:" + deadPort() + "/";
        // With REQUEST_URL and every fallback dead, init must fail with the network message and
        // leave REQUEST_URL as it was set.
        Constant.REQUEST_URL = dead;
        sdk.init(s.game, "1", "1001", "s");
        await(() -> s.callback.has("onInit(false, 网络请求失败)"));
        assertTrue(s.callback.calls.toString(), s.callback.has("onInit(false, 网络请求失败)"));
        assertEquals(dead, Constant.REQUEST_URL);

        // 参数为空
        sdk.init(s.game, "1", "", "s");
        // An empty gameid gives the parameter-error text.
        await(() -> s.callback.has("onInit(false, 参数错误"));
        assertTrue(s.callback.calls.toString(), s.callback.has("onInit(false, 参数错误：参数不能为null)"));

        // 服务器拒绝（替身把 "null" 的 gameid 当作没有），回调带服务器的 msg
        Constant.REQUEST_URL = s.server.url();
        sdk.init(s.game, "1", "null", "s");
        await(() -> s.callback.has("onInit(false, gameid"));
        assertTrue(s.callback.calls.toString(), s.callback.has("onInit(false, gameid不能为空)"));
        s.stop();
    }
}
