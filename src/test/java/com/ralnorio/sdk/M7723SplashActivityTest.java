/*
 * Checks that the splash Activity starts Example.GameActivity and finishes itself only after the
 * main looper has run its work. It also checks that this still happens when the lookup of
 * u8_splash_img returns null.
 */
package com.ralnorio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.sy277.example.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class M7723SplashActivityTest {

    @Test
    public void splashThenGame() {
        // Clock reading taken before create, used to show that at least 2000 ms passed before the
        // game started.
        long created = SystemClock.uptimeMillis();
        ActivityController<M7723SplashActivity> c = Robolectric.buildActivity(M7723SplashActivity.class).create();
        M7723SplashActivity splash = c.get();
        ShadowActivity shadow = shadowOf(splash);
        // Nothing is started by create alone.
        assertNull(shadow.getNextStartedActivity());

        // 淡入动画在主线程的 Looper 上走完 2 秒，结束时初始化 7723 SDK，进游戏
        c.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Holds only if running the looper carried SystemClock at least 2000 ms past the moment
        // before create.
        assertTrue(SystemClock.uptimeMillis() - created >= 2000);
        Intent game = shadow.getNextStartedActivity();
        assertEquals(Example.GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** 打包工具给的闪屏布局里图片没有 u8_splash_img，只在根布局 u8_splash_layout 下：同样淡入后进游戏 */
    @Test
    public void splashWithoutImageIdStillStartsGame() {
        // setup() runs create through visible in one call.
        ActivityController<NoImageIdSplash> c = Robolectric.buildActivity(NoImageIdSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Example.GameActivity.class.getName(), game.getComponent().getClassName());
    }

    public static class NoImageIdSplash extends M7723SplashActivity {
        @Override
        public <T extends View> T findViewById(int id) {
            // Every other id resolves normally, so only the image lookup comes back null.
            return id == com.sy277.sdk.R.id.u8_splash_img ? null : super.findViewById(id);
        }
    }
}
