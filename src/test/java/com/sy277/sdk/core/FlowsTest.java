/*
 * Runs the game-facing SY277SDK calls end to end against the server that SdkTestSupport starts.
 * Answers are fed to the pages' callback JSON through JavaScriptinterface to check what reaches
 * the game callback. SY277SDK and SDKModel are singletons shared between tests, so each test
 * starts from a cleared SDKModel. Page urls are checked by prefix, and plain opens the encrypted
 * data parameter so the signed plaintext can be compared. role builds valid role data, which the
 * game-data tests then break one field at a time.
 */
package com.sy277.sdk.core;

import static com.sy277.example.Example.await;
import static com.sy277.example.Example.open;
import static com.sy277.example.Example.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.model.GameDataParams;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.ui.ExitWebActivity;
import com.sy277.sdk.ui.H5WebActivity;
import com.sy277.sdk.ui.JavaScriptinterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 游戏对 SY277SDK 的调用与页面的 sdkcall 回答 —— 登录、用户中心、角色数据、支付、退出、试玩页与下载、游戏时长
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    /**
     * The SDK singleton: state set by other tests carries over unless setUp clears it.
     */
    private final SY277SDK sdk = SY277SDK.getInstance();
    private final SdkTestSupport s = new SdkTestSupport();

    @Before
    public void setUp() {
        // 各方法共用 SDKModel：从未初始化、未登录开始
        SDKModel.getInstance().clearSDKInfo();
    }

    @After
    public void tearDown() {
        // checkGameDataRejections never calls start, so stop runs only when a game activity
        // exists.
        if (s.game != null) s.stop();
    }

    @Test
    public void loginOpensPageAndAnswerLogsIn() throws Exception {
        s.start().init();
        s.server.setCertification("u1", "max_time", 4000);
        Intent page = s.login("u1", "t1");
        assertEquals(H5WebActivity.class.getName(), page.getComponent().getClassName());
        // Type 2 marks the login page. The default of -2 makes a missing extra fail rather than
        // pass.
        assertEquals(2, page.getIntExtra("type", -2));
        String url = page.getStringExtra("url");
        // isEmulator=0 is expected under Robolectric. The prefix ends at access_token= so the
        // token's value is not compared.
        assertTrue(url, url.startsWith(s.server.url() + "index.php/msdk/login?gameid=1001&isEmulator=0&access_token="));
        // The callback list must hold the success call with the same username and token that were
        // given to login.
        assertTrue(s.callback.calls.toString(), s.callback.has("onLogin(true, u1, t1, login success)"));
        assertEquals("u1", SDKModel.getInstance().getUserInfo().getUsername());
        assertEquals("t1", SDKModel.getInstance().getUserInfo().getToken());
        // 登录后发出实名认证查询，载入该用户的 max_time
        await(() -> SDKModel.getInstance().maxTime == 4000);
        assertEquals(4000, SDKModel.getInstance().maxTime);
    }

    @Test
    public void loginBeforeInitAndRefusedAnswers() throws Exception {
        s.start();
        // Before init, login must start no activity at all.
        sdk.login(s.game);
        assertNull(started(s.game));

        s.init();
        sdk.login(s.game);
        Intent page = started(s.game);
        // A state other than ok gives onLogin false, with empty user and token and the server's
        // msg. Unparseable text gives false with the parse-error message, and neither answer sets
        // user info.
        new JavaScriptinterface(open(page)).loginCallBack("{\"state\":\"error\",\"msg\":\"密码错误\"}");
        assertTrue(s.callback.calls.toString(), s.callback.has("onLogin(false, , , 密码错误)"));
        new JavaScriptinterface(open(page)).loginCallBack("not json");
        assertTrue(s.callback.calls.toString(), s.callback.has("onLogin(false, , , 数据解析错误)"));
        assertNull(SDKModel.getInstance().getUserInfo());
    }

    @Test
    public void userCenterOpensOnlyAfterLogin() throws Exception {
        s.start().init();
        // Before login, the user center opens nothing.
        sdk.goToUserCenter(s.game);
        assertNull(started(s.game));

        s.login("u2", "t2");
        sdk.goToUserCenter(s.game);
        Intent page = started(s.game);
        assertEquals(0, page.getIntExtra("type", -2));
        String url = page.getStringExtra("url");
        assertTrue(url, url.startsWith(s.server.url() + "index.php/msdk/buoy?data="));
        // Worked example: for u2/t2 the decrypted data starts with gameid=1001&time= and has token
        // and username just before sign. That order is alphabetical, with sign appended last.
        String data = plain(url);
        assertTrue(data, data.startsWith("gameid=1001&time="));
        assertTrue(data, data.contains("&token=t2&username=u2&sign="));
    }

    @Test
    public void gameDataReachesServerAndBadDataPostsNothing() throws Exception {
        s.start().init();
        // Three invalid calls come first: serverid 0, op 4 and an empty token. None of them may
        // post anything.
        GameDataParams bad = role("u3", "t3");
        bad.setServerid(0);
        sdk.reFreshGameData(bad);
        bad = role("u3", "t3");
        bad.setOp(4);
        sdk.reFreshGameData(bad);
        sdk.reFreshGameData(role("u3", ""));

        sdk.reFreshGameData(role("u3", "t3"));
        await(() -> !s.server.gameData.isEmpty());
        // A size of exactly 1 after the valid post arrives is what shows the three earlier calls
        // posted nothing.
        assertEquals(1, s.server.gameData.size());
        // Copied into a TreeMap so toString lists keys alphabetically. sign is dropped because its
        // value is not fixed by this test.
        Map<String, String> kept = new TreeMap<>(s.server.gameData.get(0));
        kept.remove("sign");
        // gameid 1001 is added from init, and serverid 1 appears although role never sets it.
        assertEquals("{game_level=10, gameid=1001, op=1, role_id=r1, role_name=hero, serverid=1, servername=S1, "
                + "token=t3, username=u3}", kept.toString());
    }

    @Test
    public void checkGameDataRejections() {
        // Each case starts from a fresh valid role and breaks one field, so a false result comes
        // from that field alone.
        GameDataParams p = role("u", "t");
        p.setServerid(0);
        assertFalse(p.checkGameData());
        p = role("u", "t");
        p.setServername("");
        assertFalse("serverid 1 要 servername", p.checkGameData());
        p = role("u", "t");
        p.setRole_id(null);
        p.setRole_name("");
        assertFalse("role_id 为空时要 role_name", p.checkGameData());
        p = role("u", "t");
        p.setRole_id("0");
        p.setRole_name("");
        assertFalse("role_id 为 0 时要 role_name", p.checkGameData());
        assertFalse(role("", "t").checkGameData());
        assertFalse(role("u", "").checkGameData());
        p = role("u", "t");
        p.setGame_level(-1);
        assertFalse(p.checkGameData());
        // op values 0 and 4 are both rejected, while role's op 1 is accepted.
        for (int op : new int[]{0, 4}) {
            p = role("u", "t");
            p.setOp(op);
            assertFalse("op " + op, p.checkGameData());
        }
        // 放行的：role_id 为空但有 role_name 时补 "0"；serverid 非 1 时 servername 可空
        p = role("u", "t");
        p.setRole_id(null);
        p.setServerid(2);
        p.setServername(null);
        assertTrue(p.checkGameData());
        // The assertions after the check show that checkGameData writes back into p: the null
        // role_id becomes "0" and the null servername becomes empty.
        assertEquals("0", p.getRole_id());
        assertEquals("", p.getServername());
    }

    @Test
    public void payOpensPageAndAnswersReachGame() throws Exception {
        s.start().init();
        s.login("u4", "t4");
        // A TreeMap keeps the order keys sorted, which matches the alphabetical order seen in the
        // decrypted data.
        TreeMap<String, String> order = new TreeMap<>();
        order.put("cp_order_id", "o-1");
        order.put("amount", "6.00");
        sdk.pay(s.game, order);
        Intent page = started(s.game);
        assertEquals(1, page.getIntExtra("type", -2));
        String url = page.getStringExtra("url");
        assertTrue(url, url.startsWith(s.server.url() + "index.php/msdk/pay?data="));
        String data = plain(url);
        // gameid, token and username are added to the game's two order fields, all in alphabetical
        // order, with sign last.
        assertTrue(data, data.startsWith("amount=6.00&cp_order_id=o-1&gameid=1001&token=t4&username=u4&sign="));

        JavaScriptinterface js = new JavaScriptinterface(open(page));
        // Three answers in turn. ok passes the page's msg with true. cancel reports false with its
        // own fixed text instead of the msg x. error passes msg with false.
        js.payCallBack("{\"state\":\"ok\",\"msg\":\"支付成功\"}");
        js.payCallBack("{\"state\":\"cancel\",\"msg\":\"x\"}");
        js.payCallBack("{\"state\":\"error\",\"msg\":\"余额不足\"}");
        List<String> calls = s.callback.calls;
        assertTrue(calls.toString(), calls.contains("onPay(true, 支付成功)"));
        assertTrue(calls.toString(), calls.contains("onPay(false, pay cancel)"));
        assertTrue(calls.toString(), calls.contains("onPay(false, 余额不足)"));
    }

    @Test
    public void exitPageCancelThenOkClearsSdk() throws Exception {
        s.start().init();
        s.login("u5", "t5");
        // Orientation 1 given to exit must arrive unchanged as the orientation extra of
        // ExitWebActivity.
        sdk.exit(s.game, 1);
        Intent page = started(s.game);
        assertEquals(ExitWebActivity.class.getName(), page.getComponent().getClassName());
        // The close url is not encrypted, and it carries the SDKModel channel as tgid.
        assertEquals(s.server.url() + "index.php/msdk/close?gameid=1001&tgid=" + SDKModel.getInstance().channel,
                page.getStringExtra("url"));
        assertEquals(1, page.getIntExtra("orientation", -2));

        // Cancel keeps the SDK initialized. Only the later ok answer clears init and the user
        // info.
        new JavaScriptinterface(open(page)).exitCallback("{\"state\":\"cancel\"}");
        assertTrue(s.callback.calls.toString(), s.callback.has("onExit(false, cancel)"));
        assertTrue(sdk.checkInit());

        new JavaScriptinterface(open(page)).exitCallback("{\"state\":\"ok\"}");
        assertTrue(s.callback.calls.toString(), s.callback.has("onExit(true, exit)"));
        assertFalse(sdk.checkInit());
        assertNull(SDKModel.getInstance().getUserInfo());
    }

    @Test
    public void trialPageAndJsDownload() throws Exception {
        s.start().init();
        sdk.goToTrialPage(s.game);
        Intent intent = started(s.game);
        assertEquals(3, intent.getIntExtra("type", -2));
        assertEquals(s.server.url() + "index.php/msdk/trial?gameid=1001", intent.getStringExtra("url"));

        Activity page = open(intent);
        // download must enqueue exactly one DownloadManager request, with the given url as its uri
        // and the file name as its title.
        new JavaScriptinterface(page).download("box.apk", "icon.png", "http://127.0.0.1/box.apk");
        ShadowDownloadManager dm = shadowOf((DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        assertEquals("http://127.0.0.1/box.apk", shadowOf(request).getUri().toString());
        assertEquals("box.apk", shadowOf(request).getTitle().toString());
    }

    @Test
    public void gameTimeLoadedReportedAndCertificationPage() throws Exception {
        // A CopyOnWriteArrayList lets await read the list while entries are added, whichever
        // thread calls the callback.
        List<String> time = new CopyOnWriteArrayList<>();
        sdk.registerGameTimeCallback(new SY277GameTimeCallback() {
            @Override
            public void onUserIdCardType(int idCardType) {
                time.add("idCard");
            }

            @Override
            public void onTimeUpdate(long onlineTime) {
            }

            @Override
            public void onSend(boolean isOk) {
                time.add("onSend(" + isOk + ")");
            }
        });
        s.start().init();
        s.login("u6", "t6");
        // Waiting for onUserIdCardType lets the login's own certification query finish before the
        // server values are changed.
        await(() -> time.contains("idCard"));
        sdk.isPause = true; // 如同切到后台：计时停住，在线时长只来自服务器
        s.server.setCertification(null, "max_time", 3600);
        s.server.onlineDuration.put("u6", 600);
        // getUserCertification reloads both values: maxTime from max_time, and onlineTime from the
        // user's stored duration.
        sdk.getUserCertification();
        await(() -> SDKModel.getInstance().maxTime == 3600);
        assertEquals(3600, SDKModel.getInstance().maxTime);
        assertEquals(600, SDKModel.getInstance().onlineTime);

        // The reported 1234 must replace the stored 600 for u6, and onSend(true) must reach the
        // callback.
        sdk.updateUserGameTime(1234);
        await(() -> time.contains("onSend(true)"));
        assertEquals(Integer.valueOf(1234), s.server.onlineDuration.get("u6"));
        assertTrue(time.toString(), time.contains("onSend(true)"));

        sdk.jump2Certification();
        // The certification data must decrypt to gameid, token and username, with sign last.
        String url = started(s.game).getStringExtra("url");
        assertTrue(url, url.startsWith(s.server.url() + "index.php/msdk/certification_page?data="));
        assertTrue(plain(url), plain(url).startsWith("gameid=1001&token=t6&username=u6&sign="));
    }

    /**
     * Values that every check accepts. serverid is left unset, yet the posted data shows it as 1,
     * which is why servername S1 is needed.
     */
    private static GameDataParams role(String username, String token) {
        GameDataParams p = new GameDataParams();
        p.setUsername(username);
        p.setToken(token);
        p.setServername("S1");
        p.setRole_id("r1");
        p.setRole_name("hero");
        p.setGame_level(10);
        p.setOp(1);
        return p;
    }

    /** 页面地址里 data 的明文：两次 Base64，AES 密钥为 SDK 的 getAESKey() */
    private static String plain(String url) throws Exception {
        // The data value lies between data= (5 characters long) and &access_token=, so every url
        // passed here must carry access_token after data.
        String data = url.substring(url.indexOf("data=") + 5, url.indexOf("&access_token="));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SY277SDK.getInstance().getAESKey().getBytes(), "AES"));
        Base64.Decoder b64 = Base64.getDecoder();
        // Order matters: Base64 is removed twice before AES decryption, and the result is read as
        // UTF-8.
        return new String(aes.doFinal(b64.decode(b64.decode(data))), StandardCharsets.UTF_8);
    }
}
