/*
 * Checks how HostHelper picks the request host. startTurn keeps REQUEST_URL when it answers.
 * Otherwise it tries the fallback domains and stores the first that answers in REQUEST_URL and
 * REQUEST_DOMAIN. turn runs one pass and waits up to 10 seconds for its completion callback.
 */
package com.sy277.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sy277.sdk.api.Constant;
import com.sy277.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HostHelperTest {

    private static void turn() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        new HostHelper().startTurn(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void keepsTheFirstDomainThatAnswers() throws Exception {
        PlatformServer server = new PlatformServer();
        server.start();
        // live is the running server's port. dead is a port bound and then released, so nothing
        // answers on it.
        int live = new URL(server.url()).getPort();
        int dead;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = s.getLocalPort();
        }
        // HostHelper 试 https://sdk.<域名>/ 再 http://sdk.<域名>/；域名写成 "名@127.0.0.1:端口"，
        // "sdk.名" 成了 URL 的用户名，请求落到本机
        Constant.HTTPS_URLS = new String[]{"a@127.0.0.1:" + dead};
        // b is dead while c and d are live, so c must win although d also answers. The https list
        // holds only a dead entry.
        Constant.HTTP_URLS = new String[]{"b@127.0.0.1:" + dead, "c@127.0.0.1:" + live, "d@127.0.0.1:" + live};

        // REQUEST_URL 答了就留着，不换备用域名
        Constant.REQUEST_URL = server.url();
        turn();
        assertEquals(server.url(), Constant.REQUEST_URL);

        // REQUEST_URL 不答：跳过不答的，留下第一个答的
        Constant.REQUEST_URL = "http://127.0.0.1:" + dead + "/";
        turn();
        // The stored url adds the sdk. prefix and uses http, because c appears only in the http
        // list.
        assertEquals("http://sdk.c@127.0.0.1:" + live + "/", Constant.REQUEST_URL);
        assertEquals("c@127.0.0.1:" + live, Constant.REQUEST_DOMAIN);
        server.stop();
    }
}
