/*
 * Drives the SDK end to end under Robolectric against a local PlatformServer. It points
 * Constant.REQUEST_URL at the server and registers a callback that records each answer in the
 * test's fields. It then runs init, login, role-data upload, pay and exit in that order. For each
 * page-opening step, started finds the Activity the SDK launched and open builds it, after which
 * the test calls a JavaScriptinterface bound to it with a JSON answer, as the page would. await
 * pumps the main Looper between steps, so each step begins only once the previous answer arrives
 * or 10 seconds pass.
 */
package com.sy277.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.GameDataParams;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.ui.JavaScriptinterface;
import com.sy277.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * 游戏一方的接入示例：对着平台服务器的替身（PlatformServer）走一遍
 * 初始化、登录、角色数据、支付、退出，打印 SDK 交回的每一样东西。
 * 运行：mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** 游戏的 Activity */
    public static class GameActivity extends Activity {
    }

    /**
     * onLogin fills these and the role-data step reads them; they start as "" so the params get
     * non-null values even if login never answers.
     */
    private String username = "";
    private String token = "";
    /**
     * Each flag is set by one callback and polled by the matching await call.
     */
    private boolean inited, loggedIn, paid, exited;

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer();
        server.start();
        // This must happen before init, because doPost builds every request URL from
        // Constant.REQUEST_URL.
        Constant.REQUEST_URL = server.url();
        System.out.println("platform server (stand-in): " + server.url());

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        SY277SDK sdk = SY277SDK.getInstance();
        sdk.registerCallback(new SY277Callback() {
            @Override
            public void onInit(boolean isSuccess, String msg) {
                System.out.println("onInit(" + isSuccess + ", " + msg + ")");
                inited = true;
            }

            @Override
            public void onLogin(boolean isSuccess, String name, String tk, String msg) {
                System.out.println("onLogin(" + isSuccess + ", " + name + ", " + tk + ", " + msg + ")");
                username = name;
                token = tk;
                loggedIn = true;
            }

            @Override
            public void onPay(boolean isSuccess, String msg) {
                System.out.println("onPay(" + isSuccess + ", " + msg + ")");
                paid = true;
            }

            @Override
            public void onExit(boolean isSuccess, String msg) {
                System.out.println("onExit(" + isSuccess + ", " + msg + ")");
                exited = true;
            }

            @Override
            public void onUserLogout() {
                System.out.println("onUserLogout()");
            }
        });
        sdk.onActivityCreated(game);

        // 初始化
        sdk.init(game, "1", "1001", "example-secret");
        // init answers asynchronously and posts onInit to the UI thread, so the test waits here
        // before reading the SDK info that login and pay need to pass checkInit.
        await(() -> inited);
        System.out.println("game info: gameid=" + SDKModel.getInstance().getSDKInfo().getGameid()
                + ", gamename=" + SDKModel.getInstance().getSDKInfo().getGamename());

        // 登录：打开登录页，页面答 loginCallBack
        sdk.login(game);
        // login only starts a page Activity, so the test picks up that Intent; its "url" extra is
        // the URL HttpCore.login built.
        Intent loginPage = started(game);
        System.out.println("login page: " + loginPage.getStringExtra("url"));
        // Plays the page's part by calling the bridge method directly; the username and token
        // under data are what the test expects back in onLogin.
        new JavaScriptinterface(open(loginPage))
                .loginCallBack("{\"state\":\"ok\",\"data\":{\"username\":\"player1\",\"token\":\"token-123\"}}");
        await(() -> loggedIn);

        // 角色数据
        GameDataParams params = new GameDataParams();
        params.setUsername(username);
        params.setToken(token);
        params.setServerid(1);
        params.setServername("S1");
        params.setRole_id("r1");
        params.setRole_name("hero");
        params.setGame_level(10);
        params.setOp(1);
        sdk.reFreshGameData(params);
        // reFreshGameData has no SDK callback, so the test sees that it finished through the data
        // the server recorded.
        await(() -> !server.gameData.isEmpty());
        System.out.println("game data kept by the server: " + server.gameData);

        // 支付：打开支付页，页面答 payCallBack
        TreeMap<String, String> order = new TreeMap<>();
        order.put("cp_order_id", "order-1");
        order.put("amount", "6.00");
        order.put("goods_name", "60钻石");
        // pay opens no page unless init and login both took effect, because it needs the SDK info
        // and the stored user info.
        sdk.pay(game, order);
        Intent payPage = started(game);
        System.out.println("pay page: " + payPage.getStringExtra("url"));
        new JavaScriptinterface(open(payPage)).payCallBack("{\"state\":\"ok\",\"msg\":\"支付成功\"}");
        await(() -> paid);

        // 退出：打开退出页，页面答 exitCallback
        sdk.exit(game, 0);
        Intent exitPage = started(game);
        System.out.println("exit page: " + exitPage.getStringExtra("url"));
        new JavaScriptinterface(open(exitPage)).exitCallback("{\"state\":\"ok\"}");
        await(() -> exited);

        server.stop();
    }

    /** SDK 打开的页面（跳过权限请求这类没有组件名的 Intent） */
    public static Intent started(Activity activity) {
        Intent intent;
        // Skips Intents that have no component, such as permission requests, until it reaches an
        // explicit page Intent or the queue runs out, in which case it returns null.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** 建起 SDK 打开的页面 */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        // Loads the page class by name so one helper can build the login, pay and exit pages; the
        // Intent goes to buildActivity so the page sees its url extra.
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** 等异步的回答：主线程的 Looper 要跑起来，最多等10秒 */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 000 ms from now; the loop stops at whichever comes first, the
        // condition or the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main Looper, where the SDK posts its callbacks; without
            // idling, those tasks wait and the flags stay false.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A timeout only prints a note and does not fail the test, so the later steps still run.
        if (!done.getAsBoolean()) {
            System.out.println("(no answer in 10 s)");
        }
    }
}
