/*
 * Checks the floating buttons the SDK adds to the game's window, and the permission and device-id
 * handling at activity creation. floatsAfterLogin logs in with a trial game and collects the
 * Yq277FloatView children of the decor view. It then follows both floats to their pages, calls
 * closeFloatWindow from a background Looper thread, and reads the float state back through the
 * page bridge and SY277SDK. permissionsAndDeviceId checks the permission request and which
 * identifier getDeviceIdA returns.
 */
package com.sy277.sdk.core;

import static com.sy277.example.Example.open;
import static com.sy277.example.Example.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sy277.example.Example;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.ui.JavaScriptinterface;
import com.sy277.sdk.ui.Yq277FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {

    @Test
    public void floatsAfterLogin() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start();
        // 试玩游戏：init 回答 is_trial 1，试玩地址替身已有
        s.server.setSdkInfo("is_trial", 1);
        s.init();
        s.login("u1", "t1");
        // Runs pending main-thread work so the float views are in the decor view before it is
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup decor = (ViewGroup) s.game.getWindow().getDecorView();
        List<Yq277FloatView> floats = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof Yq277FloatView) floats.add((Yq277FloatView) decor.getChildAt(i));
        }
        // Two floats are expected: the game float at the lower index and, because is_trial is 1,
        // the trial float after it.
        assertEquals(2, floats.size());
        Yq277FloatView game = floats.get(0);
        // isFloatShow reports 1 while the game float is visible and 2 once it is hidden, as the
        // later assertions confirm.
        assertEquals(1, SY277SDK.getInstance().isFloatShow());

        // 按钮以外的触摸不被浮标拿走，按钮上的被拿走
        assertTrue(game.getWidth() > 0);
        View button = game.getChildAt(0);
        // A touch at the centre of the float view is expected to miss the button and pass through
        // (false). A point 5 pixels inside the button's top-left corner must be consumed.
        assertFalse(game.dispatchTouchEvent(down(game.getWidth() / 2f, game.getHeight() / 2f)));
        assertTrue(game.dispatchTouchEvent(down(button.getLeft() + 5, button.getTop() + 5)));

        // 试玩浮标 -> 试玩页
        floats.get(1).getChildAt(0).performClick();
        Intent trial = started(s.game);
        assertEquals(SDKModel.getInstance().getSDKInfo().getTrialUrl(), trial.getStringExtra("url"));
        // Type 3 is the type given to the trial page, the same one goToTrialPage uses in
        // FlowsTest.
        assertEquals(3, trial.getIntExtra("type", -1));

        // 游戏浮标 -> 用户中心，页面在 WebView 的桥线程（带 Looper 的后台线程）调 closeFloatWindow 隐藏浮标
        button.performClick();
        Intent center = started(s.game);
        assertTrue(center.getStringExtra("url"), center.getStringExtra("url")
                .startsWith(s.server.url() + "index.php/msdk/buoy?data="));
        assertEquals(0, center.getIntExtra("type", -1));
        JavaScriptinterface page = new JavaScriptinterface(open(center));
        // FutureTask.get blocks for up to 10 seconds and rethrows anything the call threw. Idling
        // the main looper afterwards runs any main-thread work the call queued before visibility
        // is checked.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        FutureTask<Void> call = new FutureTask<>(page::closeFloatWindow, null);
        new Handler(bridge.getLooper()).post(call);
        call.get(10, TimeUnit.SECONDS);
        bridge.quit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, game.getVisibility());
        // showGameFloat and hideGameFloat must flip the same state the page reads: 1 for shown, 2
        // for hidden.
        assertEquals(2, page.isFloatShow());
        SY277SDK.getInstance().showGameFloat();
        assertEquals(1, page.isFloatShow());
        SY277SDK.getInstance().hideGameFloat();
        assertEquals(2, page.isFloatShow());
        s.stop();
    }

    /**
     * Builds one ACTION_DOWN at the given view-local point, with down time and event time both set
     * to now.
     */
    private static MotionEvent down(float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void permissionsAndDeviceId() throws Exception {
        Activity game = Robolectric.buildActivity(Example.GameActivity.class).setup().get();
        SY277SDK.getInstance().onActivityCreated(game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // The request is expected with code 170 and exactly these two permissions, write-storage
        // first.
        assertEquals(170, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));

        // 没有 ANDROID_ID 时用应用里保存的 GUID，有 ANDROID_ID 时用它
        JavaScriptinterface page = new JavaScriptinterface(game);
        // With no ANDROID_ID set, a GUID must already be saved under guid in the device_identifier
        // preferences, and the page must return it.
        String guid = game.getSharedPreferences("device_identifier", Context.MODE_PRIVATE).getString("guid", "");
        assertFalse(guid.isEmpty());
        assertEquals(guid, page.getDeviceIdA());
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
        // The identifier is read again after a second onActivityCreated, so the new ANDROID_ID
        // replaces the saved GUID.
        SY277SDK.getInstance().onActivityCreated(game);
        assertEquals("a1d2", page.getDeviceIdA());
    }
}
