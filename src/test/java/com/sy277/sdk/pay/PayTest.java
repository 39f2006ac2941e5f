/*
 * Exercises the in-SDK payment page under Robolectric. Each test starts SdkTestSupport,
 * initialises it and logs in. It then has the game call SY277SDK.pay and opens the page that call
 * started. From there it feeds JavaScriptinterface.aliPay or wxPay the JSON the page would pass.
 * It checks what follows: the recorded game callbacks, toasts, dialogs, started intents, whether
 * the page finishes and its result code. Alipay outcomes are chosen with
 * PayTask.setNextResultStatus before each call. WeChat cases depend on which packages install has
 * put into the shadow package manager.
 */
package com.sy277.sdk.pay;

import static com.sy277.example.Example.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sy277.example.Example;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.pay.alipay.AliPayInstance;
import com.sy277.sdk.ui.JavaScriptinterface;
import com.sy277.sdk.utils.MResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Package name of the WeChat pay plugin. It is used both for the package install puts in place
     * and for the package a wx answer asks for.
     */
    private static final String PLUGIN = "com.sy277.safe.plugin";
    /**
     * Made fresh for every test and shared by the helpers below. Through it they reach the game
     * activity, the test server and the recorder of game callbacks.
     */
    private SdkTestSupport s;

    @Before
    public void setUp() throws Exception {
        // init runs before login, and login runs before any pay call. payPage depends on this
        // order to have a logged-in user.
        s = new SdkTestSupport().start().init();
        s.login("u1", "t1");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** 游戏调 pay 打开的支付页 */
    private Activity payPage() throws Exception {
        TreeMap<String, String> order = new TreeMap<>();
        order.put("cp_order_id", "o1");
        order.put("amount", "6.00");
        // The pay call does not open the page itself. It starts an activity from the game, and the
        // next line takes that intent and opens it.
        SY277SDK.getInstance().pay(s.game, order);
        return Example.open(Example.started(s.game));
    }

    /**
     * Runs one Alipay round on a new pay page. status == null leaves the next result at its
     * default, which the callers expect to come back as a cancel. expected == null means no
     * callback is expected, only the pending toast. Whatever the outcome, the page must finish
     * exactly when status is 9000.
     */
    private void answer(String status, String version, String expected) throws Exception {
        Activity page = payPage();
        // The callback count is taken before the call, so waiting for it to grow catches this
        // round's callback and not one left from an earlier round.
        int n = s.callback.calls.size();
        if (status != null) PayTask.setNextResultStatus(status);
        // Calls the bridge method directly with an "ok" answer. The version field is varied by the
        // caller between v1 and v2.
        new JavaScriptinterface(page).aliPay("{\"state\":\"ok\",\"data\":{\"version\":\"" + version
                + "\",\"out_trade_no\":\"a1\",\"pay_str\":\"x\"}}");
        if (expected == null) {
            await(() -> "支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
            assertEquals(n, s.callback.calls.size());
        } else {
            await(() -> s.callback.calls.size() > n);
            assertEquals(expected, s.callback.last());
        }
        // Only 9000 counts as paid. The pending 8000, the failed 4000 and the default cancel all
        // leave the page open.
        boolean paid = "9000".equals(status);
        assertEquals(paid, page.isFinishing());
        // 36867 is the result code the page sets when it finishes after an Alipay answer.
        if (paid) assertEquals(36867, shadowOf(page).getResultCode());
    }

    @Test
    public void aliPayResultStatuses() throws Exception {
        // Trace of the table: 9000 gives success for both versions; 8000 gives no callback, only
        // the toast; no status gives "pay cancel"; 4000 gives a failure message that carries the
        // status.
        answer("9000", "v1", "onPay(true, 支付成功)");
        answer("9000", "v2", "onPay(true, 支付成功)");
        answer("8000", "v2", null);
        answer(null, "v1", "onPay(false, pay cancel)");
        answer("4000", "v2", "onPay(false, 支付失败\nresultStatus=4000)");
        // 支付任务用本次调用的页面，不用先前已结束的
        Activity last = payPage();
        // Earlier rounds finished their pages. The Alipay instance must therefore hold the page
        // from this latest pay call and not a stale one.
        assertSame(last, ReflectionHelpers.getField(AliPayInstance.getInstance(last), "mContext"));
    }

    @Test
    public void aliPayPageAnswerNotOk() throws Exception {
        Activity page = payPage();
        // A "fail" state passes its msg straight into the failure callback.
        new JavaScriptinterface(page).aliPay("{\"state\":\"fail\",\"msg\":\"订单已关闭\"}");
        await(() -> page.isFinishing());
        assertEquals("onPay(false, 订单已关闭)", s.callback.last());
        // Even an unpaid, closed order finishes the page with the same 36867 code as a paid Alipay
        // round.
        assertEquals(36867, shadowOf(page).getResultCode());
    }

    /** 装一个带启动页的 app */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        ShadowPackageManager pm = shadowOf(s.game.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        // Without the MAIN/LAUNCHER filter the package would be known but have no launchable
        // activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Builds the page's wxPay answer. It names the plugin package and versionCode the order
     * requires, plus the plugin apk file name.
     */
    private static String wx(String pkg, int versionCode) {
        return "{\"state\":\"ok\",\"data\":{\"out_trade_no\":\"w1\",\"wx_url\":\"https://pay.example/w1\",\"package\":\""
                + pkg + "\",\"versionCode\":" + versionCode + ",\"wx_plug_name\":\"YqWxPay.apk\"}}";
    }

    /** 微信支付插件下载对话框 */
    private static void assertDownloadDialog(Activity page, Dialog before) {
        // The latest dialog must be a new one, not the one seen before the call. It must be
        // showing and its tip must mention the pay plugin. Nothing may have been started from the
        // page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        TextView tips = dialog.findViewById(MResource.getResourceId(page, "id", "tv_tips_message"));
        assertTrue(tips.getText().toString().contains("微信支付安全插件"));
        assertNull(Example.started(page));
    }

    @Test
    public void wxPayWithoutWeChatOrPlugin() throws Exception {
        Activity page = payPage();
        JavaScriptinterface sdkcall = new JavaScriptinterface(page);
        int n = s.callback.calls.size();
        // The plugin is installed at exactly the version asked, so the only thing missing in this
        // first case is WeChat itself.
        install(PLUGIN, 2);
        sdkcall.wxPay(wx(PLUGIN, 2));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您还未安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(Example.started(page));

        install("com.tencent.mm", 1);
        Dialog before = ShadowDialog.getLatestDialog();
        // WeChat is now present, but the answer asks for versionCode 3 while version 2 is
        // installed. That leads to the download dialog.
        sdkcall.wxPay(wx(PLUGIN, 3));
        await(() -> ShadowDialog.getLatestDialog() != before);
        assertDownloadDialog(page, before);

        Dialog old = ShadowDialog.getLatestDialog();
        // A plugin package that was never installed also leads to the download dialog.
        sdkcall.wxPay(wx("com.sy277.other.plugin", 1));
        await(() -> ShadowDialog.getLatestDialog() != old);
        assertDownloadDialog(page, old);
        assertEquals(n, s.callback.calls.size());
    }

    @Test
    public void pluginPaysAndAnswersAppReceiverYQ() throws Exception {
        Activity page = payPage();
        install("com.tencent.mm", 1);
        install(PLUGIN, 2);
        new JavaScriptinterface(page).wxPay(wx(PLUGIN, 2));
        // The plugin start is awaited because it does not happen within the wxPay call.
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent plugin = Example.started(page);
        assertEquals(PLUGIN, plugin.getComponent().getPackageName());
        assertEquals("w1", plugin.getStringExtra("out_trade_no"));
        assertEquals("https://pay.example/w1", plugin.getStringExtra("wx_url"));

        // Each row is return_code, return_msg, expected callback. An empty CANCEL message becomes
        // plain "cancel". SUCCESS reports the order number.
        String[][] answers = {{"FAIL", "余额不足", "onPay(false, 余额不足)"},
                {"CANCEL", "", "onPay(false, cancel)"}, {"SUCCESS", "", "onPay(true, pay_success:w1)"}};
        for (String[] a : answers) {
            // 插件照着它拿到的 package_name / receiver_name 把结果广播回来
            Intent result = new Intent().setClassName(plugin.getStringExtra("package_name"),
                    plugin.getStringExtra("receiver_name"));
            result.putExtra("out_trade_no", "w1").putExtra("return_code", a[0]).putExtra("return_msg", a[1]);
            int n = s.callback.calls.size();
            page.sendBroadcast(result);
            await(() -> s.callback.calls.size() > n);
            assertEquals(a[2], s.callback.last());
            // Only SUCCESS finishes the page. It is placed last so that the FAIL and CANCEL rounds
            // still run against an open page.
            assertEquals(a[0].equals("SUCCESS"), page.isFinishing());
        }
        // The WeChat plugin path finishes with 36868, distinct from the Alipay code 36867.
        assertEquals(36868, shadowOf(page).getResultCode());
    }
}
