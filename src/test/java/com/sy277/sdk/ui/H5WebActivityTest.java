/*
 * Drives H5WebActivity and the JavaScriptinterface it registers as "sdkcall" under Robolectric.
 * Pages are opened either through SY277SDK calls or through goToWebActivity against the test
 * server. Tests then press back, click views, call WebViewClient URL handling or invoke bridge
 * methods directly. Results are read from game callbacks, started intents, toasts, dialogs, the
 * clipboard, files, result codes and finishing. Helpers look views up by resource name, and next
 * skips started intents that carry neither a component nor data.
 */
package com.sy277.sdk.ui;

import static com.sy277.example.Example.open;
import static com.sy277.example.Example.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.core.CloudSdkHelper;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.SDKModel;
import com.xcloudplay.messagesdk.MessageSdkHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class H5WebActivityTest {
    SdkTestSupport s;
    /**
     * The SDK singleton outlives each test. Settings changed on it or on SDKModel, such as
     * registerCallback(null), are put back by the test only where it does so itself.
     */
    SY277SDK sdk = SY277SDK.getInstance();

    @Before
    public void setUp() throws Exception {
        s = new SdkTestSupport().start();
        // init 回答里的盒子应用（openApp 用）
        s.server.setSdkInfo("app_url", "http://127.0.0.1/box.apk");
        s.server.setSdkInfo("app_package_list", new JSONArray().put("com.example.box"));
        s.server.setSdkInfo("andspackagename", "[\"com.example.box\"]");
        s.init();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    Activity page(String path, int type, String kefuInfo) throws Exception {
        // type and kefuInfo pass straight through. The tests use type 1 for pay pages and 2 for
        // login pages, and kefuInfo fills the help list.
        H5WebActivity.goToWebActivity(s.game, s.server.url() + path, type, kefuInfo);
        return open(started(s.game));
    }

    int id(String name) {
        // Views are found by name at run time. getIdentifier gives 0 for an unknown name, so a
        // renamed layout id shows up as a null view.
        return s.game.getResources().getIdentifier(name, "id", s.game.getPackageName());
    }

    WebView web(Activity page) {
        return page.findViewById(id("cy_wv_load_page"));
    }

    JavaScriptinterface js(Activity page) {
        return (JavaScriptinterface) shadowOf(web(page)).getJavascriptInterface("sdkcall");
    }

    boolean go(Activity page, String url) {
        // Calls the page's WebViewClient directly. True means the client handled the URL itself;
        // false means the WebView should load it.
        return shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
    }

    /** 返回键的回答，没有则 null */
    String back(Activity page) {
        // A callback is returned only if the count grew. A matching callback left over from an
        // earlier step is not mistaken for this key press's answer.
        int n = s.callback.calls.size();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return s.callback.calls.size() == n ? null : s.callback.last();
    }

    /** 下一个 Intent，跳过权限请求 */
    Intent next() {
        Intent i;
        // getNextStartedActivity removes what it returns. Intents with neither component nor data,
        // such as permission requests, are dropped, and null means the queue ran out.
        do i = shadowOf(s.game).getNextStartedActivity();
        while (i != null && i.getComponent() == null && i.getData() == null);
        return i;
    }

    String view() {
        Intent i = next();
        // For example, a dial gives "android.intent.action.DIAL tel:10086", so a test can compare
        // action and data in one string.
        return i == null ? null : i.getAction() + " " + i.getDataString();
    }

    @Test
    public void pagesLoadUrlWithSdkcallAndAnswerBackAndClose() throws Exception {
        Intent login = s.login("u1", "t1");
        Activity page = open(login);
        // The login page loads exactly the url extra of the intent login started.
        assertEquals(login.getStringExtra("url"), shadowOf(web(page)).getLastLoadedUrl());
        assertNotNull(js(page));
        // Back on login, pay and exit pages cancels with a callback. Back on the user centre gives
        // none.
        assertEquals("onLogin(false, , , cancel)", back(page));
        sdk.pay(s.game, new TreeMap<>());
        assertEquals("onPay(false, cancel)", back(open(started(s.game))));
        sdk.goToUserCenter(s.game);
        page = open(started(s.game));
        assertNull(back(page));
        page.findViewById(id("ll_close_page")).performClick();
        // The close button finishes the page with result code 201.
        assertEquals(201, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        // The second argument to exit picks the page orientation: 0 gives landscape, 1 gives
        // portrait.
        sdk.exit(s.game, 0);
        Activity exit = open(started(s.game));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, exit.getRequestedOrientation());
        assertEquals("onExit(false, cancel)", back(exit));
        sdk.exit(s.game, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open(started(s.game)).getRequestedOrientation());
    }

    @Test
    public void webViewClientInterceptsPaymentAndAppSchemes() throws Exception {
        Activity page = page("pay", 1, null);
        assertFalse(go(page, "http://x/x"));
        // The WeChat H5 pay host is reloaded by the client itself with a Referer header, so the
        // call returns true.
        assertTrue(go(page, "https://wx.tenpay.com/pay?id=1"));
        assertEquals("https://wx.tenpay.com/pay?id=1", shadowOf(web(page)).getLastLoadedUrl());
        assertEquals("https://pay.277sy.com", shadowOf(web(page)).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(go(page, "alipays://p?a=1"));
        assertEquals(Intent.ACTION_VIEW + " alipays://p?a=1", view());
        // The alipays scheme is handed to another app by a VIEW intent. The latest dialog is not
        // showing and the page stays open, while mqqapi below also closes the page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(page.isFinishing());
        assertTrue(go(page, "mqqapi://card"));
        assertEquals(Intent.ACTION_VIEW + " mqqapi://card", view());
        assertTrue(page.isFinishing());

        page = page("pay", 1, null);
        // With WeChat not installed, the weixin scheme is not handled. Instead the page toasts,
        // reports a failed pay to the game and finishes.
        assertFalse(go(page, "weixin://wap/pay?p=1"));
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
        assertEquals("onPay(false, 微信未安装)", s.callback.last());
        assertTrue(page.isFinishing());

        SDKModel.getInstance().cloudType = 2;
        CloudSdkHelper.isCloudGame = true;
        // In cloud mode (cloudType 2 with isCloudGame set), an alipays URL goes to
        // MessageSdkHelper instead of a local intent.
        page = page("pay", 1, null);
        assertTrue(go(page, "alipays://p?c=1"));
        // Both flags are cleared before the assertions, so a failing assertion does not leave
        // later tests in cloud mode.
        CloudSdkHelper.isCloudGame = false;
        SDKModel.getInstance().cloudType = 0;
        assertEquals("alipays://p?c=1", MessageSdkHelper.getLastPaymentUrl());
        assertTrue(page.isFinishing());
    }

    @Test
    public void loadLocalUrlOpensHomePageWithOrWithoutHeader() throws Exception {
        Activity page = page("a", 0, null);
        for (int header = 0; header <= 1; header++) {
            // header 1 shows the title bar on the opened home page and 0 hides it. Each round
            // opens the HomeWebActivity that this page started.
            js(page).loadLocalUrl(s.server.url() + "home" + header, header);
            Activity home = open(started(page));
            assertEquals(s.server.url() + "home" + header, shadowOf(web(home)).getLastLoadedUrl());
            assertEquals(header == 1 ? View.VISIBLE : View.GONE, home.findViewById(id("layout_web_title")).getVisibility());
        }
    }

    @Test
    public void userCenterResumesAfterThePageItOpenedCloses() throws Exception {
        s.login("u1", "t1");
        sdk.goToUserCenter(s.game);
        ActivityController<H5WebActivity> center = Robolectric.buildActivity(H5WebActivity.class, started(s.game)).setup();
        js(center.get()).loadLocalUrl(s.server.url() + "home", 1);
        // The home page runs through its whole life and is destroyed before the user centre
        // returns to the foreground.
        Robolectric.buildActivity(HomeWebActivity.class, started(center.get())).setup().pause().stop().destroy();
        // 游戏到后台再回来
        center.pause().stop().restart().start().resume();
        assertFalse(center.get().isFinishing());
    }

    @Test
    public void helpRowsToggleOnlyWithoutGameCallback() throws Exception {
        // Two rows, the second an empty object. The adapter count below shows that empty rows are
        // kept.
        String kefu = "[{\"title\":\"Pay\",\"content\":\"QQ\"},{}]";
        Activity page = page("login", 2, kefu);
        // With a game callback registered, the question icon on a login page (type 2) cancels the
        // login and closes the page instead of showing help.
        page.findViewById(id("id_iv_question")).performClick();
        assertEquals("onLogin(false, , , cancel)", s.callback.last());
        assertTrue(page.isFinishing());

        sdk.registerCallback(null);
        page = page("help", 0, kefu);
        ListView list = page.findViewById(id("layout_listview"));
        // Without a callback the same icon reveals the help list.
        page.findViewById(id("id_iv_question")).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pay", ((TextView) row.findViewById(id("yqsdk_tv_row_title"))).getText());
        TextView content = row.findViewById(id("yqsdk_tv_row_content"));
        assertEquals("QQ", content.getText());
        assertEquals(View.GONE, content.getVisibility());
        // Row content starts hidden, and clicking the row makes it visible.
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void getSdkDataEncryptsSetSdkDataWithSign() throws Exception {
        JavaScriptinterface js = js(page("a", 0, null));
        js.setSdkData("138", "auth-1");
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // getSdkData must be AES/ECB/PKCS5 with the SDK's AES key, Base64 encoded. It is read back
        // here the reverse way.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sdk.getAESKey().getBytes(), "AES"));
        String text = new String(aes.doFinal(Base64.getDecoder().decode(js.getSdkData())), "UTF-8");
        String tgid = SDKModel.getInstance().channel, time = SDKModel.getInstance().getSDKInfo().getTime();
        // The sign is MD5 over auth, gameid, mobile, tgid, time and the secret in that order. Here
        // "auth-1" + "1001" + "138" gives "auth-11001138". It is written as 32 lowercase hex
        // digits, with %032x keeping any leading zeros that BigInteger drops.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("auth-11001138" + tgid + time + "test-secret").getBytes());
        assertEquals("gameid=1001&tgid=" + tgid + "&mobile=138&time=" + time
                + "&sign=" + String.format("%032x", new BigInteger(1, md5)), text);
    }

    @Test
    public void savedAccountsOnlyForPlatformPages() throws Exception {
        Activity page = page("login", 2, null);
        js(page).saveSdkUser("a", "pa");
        assertTrue(js(page).getSdkUser().contains("\"pa\""));
        // Once a page on another host starts loading, saved accounts are no longer handed out and
        // getSdkUser gives "".
        shadowOf(web(page)).getWebViewClient().onPageStarted(web(page), "https://other.example/x", null);
        assertEquals("", js(page).getSdkUser());
    }

    @Test
    public void toastCopyAndScreenShot() throws Exception {
        Activity page = page("a", 0, null);
        js(page).toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js(page).copyTxt("c1");
        assertEquals("c1", page.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        js(page).screenShot();
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare against the PNG
        // signature. shots[0] takes the first file in Pictures, which in this test is the only
        // screenshot.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(shots[0].toPath()), 0, 4, "ISO-8859-1"));
        assertEquals("截图已保存到相册：" + shots[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksAppsCallsAndQqStartIntents() throws Exception {
        JavaScriptinterface js = js(page("a", 0, null));
        js.openBrowser("http://x/a");
        assertEquals(Intent.ACTION_VIEW + " http://x/a", view());
        js.loadUrl("http://x/b");
        assertEquals(Intent.ACTION_VIEW + " http://x/b", view());
        // com.example.box is the package listed in setUp's app_package_list and is started by
        // component. com.example.other is not listed, and nothing is started for it.
        js.jumpOtherApp("com.example.box", "com.example.box.Main");
        assertEquals("com.example.box.Main", next().getComponent().getClassName());
        js.jumpOtherApp("com.example.other", "com.example.other.Main");
        assertNull(next());
        js.telCall("10086");
        assertEquals(Intent.ACTION_DIAL + " tel:10086", view());
        // Without the QQ package only a toast appears. Once the package exists, a VIEW intent
        // opens a chat with the given uin.
        js.qqOnline("12345");
        assertNull(view());
        assertEquals("请先安装QQ客户端", ShadowToast.getTextOfLatestToast());
        shadowOf(s.game.getPackageManager()).addPackage("com.tencent.mobileqq");
        js.qqOnline("12345");
        assertEquals(Intent.ACTION_VIEW + " mqqwpa://im/chat?chat_type=wpa&uin=12345", view());
    }

    @Test
    public void openAppLaunchesAppElseOffersDownload() throws Exception {
        JavaScriptinterface js = js(page("a", 0, null));
        // isAppInstall answers 0 or 1. Here the box app from setUp has no launcher activity yet,
        // so it answers 0.
        assertEquals(0, js.isAppInstall());
        js.openApp("{\"a\":1}");
        var dialog = ShadowDialog.getLatestDialog();
        // The download button enqueues the app_url from setUp with DownloadManager.
        dialog.findViewById(id("btnDownload")).performClick();
        DownloadManager.Request r = shadowOf(s.game.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("http://127.0.0.1/box.apk", shadowOf(r).getUri().toString());

        ComponentName main = new ComponentName("com.example.box", "com.example.box.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the box package is what turns isAppInstall to 1 and
        // makes openApp launch it.
        shadowOf(s.game.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(s.game.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertEquals(1, js.isAppInstall());
        js.openApp("{\"a\":1}");
        Intent i = next();
        assertEquals(main, i.getComponent());
        // The JSON argument of openApp reaches the launched app unchanged in the "json" extra.
        assertEquals("{\"a\":1}", i.getStringExtra("json"));
    }

    @Test
    public void emulatorAnswerAndLogout() throws Exception {
        s.login("u1", "t1");
        Activity page = page("a", 0, null);
        JavaScriptinterface js = js(page);
        assertEquals(0, js.isEmulator());
        // isEmulator mirrors the SDKModel flag as 0 or 1. The flag is cleared again right after so
        // later tests see a non-emulator.
        SDKModel.getInstance().setEmulator(true);
        assertEquals(1, js.isEmulator());
        SDKModel.getInstance().setEmulator(false);

        // logout reports onUserLogout to the game and closes the page with result code 1.
        js.logout();
        assertEquals("onUserLogout()", s.callback.last());
        assertEquals(1, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
