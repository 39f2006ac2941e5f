/*
 * Exercises the SDK's play-time limits under Robolectric. The first test drives certification
 * answers from the server through login and resume, and checks which limit dialogs appear, what
 * they contain and when they close. The second test checks that onPause sets isPause only once the
 * game process is no longer in the foreground. Dialogs are found through shown, which filters
 * Robolectric's list of shown dialogs by visible content text. Because of that filter, dialogs
 * from earlier steps stay countable until they close.
 */
package com.sy277.sdk.core;

import static com.sy277.example.Example.await;
import static com.sy277.example.Example.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.sy277.sdk.R;
import com.sy277.sdk.SdkTestSupport;
import com.sy277.sdk.api.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /**
     * Text the server returns as description; the dialog is expected to colour only the part after
     * the full stop.
     */
    private static final String LIMIT = "今日游戏时间已用完。请完成实名认证";
    private static final String RANGE = "当前时段不能游戏";

    @Test
    public void dialogsByCertification() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start().init();
        // 未实名，最长时间 0：计时器第一次走就弹 yqsdk_certification0
        s.server.setCertification(null, "is_check_idcard", 0);
        s.server.setCertification(null, "max_time", 0);
        s.server.setCertification(null, "description", LIMIT);
        s.login("u1", "t1");
        // The dialog does not exist yet when login returns, so the test polls until exactly one
        // matching dialog is showing.
        await(() -> shown(LIMIT).size() == 1);
        Dialog d0 = shown(LIMIT).get(0);
        TextView content = d0.findViewById(R.id.yqTvContent);
        Spanned text = (Spanned) content.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // Worked example: the single span must start one character past the full stop and end at
        // the last character, so only the second sentence is highlighted.
        assertEquals(LIMIT.indexOf("。") + 1, text.getSpanStart(spans[0]));
        assertEquals(LIMIT.length(), text.getSpanEnd(spans[0]));
        assertEquals(Color.parseColor("#FE4066"), spans[0].getForegroundColor());

        // 去实名认证 -> 认证页；回到游戏再查：未成年(1)，在限制时段内
        d0.findViewById(R.id.yqTvCertification).performClick();
        // The certification button must start a page whose url is the server url plus the
        // certification path, followed by an encrypted data query.
        assertTrue(started(s.game).getStringExtra("url").startsWith(s.server.url() + Constant.CERTIFICATION_PAGE + "?data="));
        s.server.setCertification(null, "is_check_idcard", 1);
        s.server.setCertification(null, "open_time_limit", 1);
        s.server.setCertification(null, "between_time", "0-24");
        s.server.setCertification(null, "description_2", RANGE);
        SY277SDK.getInstance().resume(s.game);
        // After resume with status 1 and a 0-24 window, a range dialog and a second limit dialog
        // are expected. The limit count reaches 2 because d0 is still showing beside d1.
        await(() -> shown(RANGE).size() == 1 && shown(LIMIT).size() == 2);
        Dialog range = shown(RANGE).get(0);
        Dialog d1 = shown(LIMIT).get(1);
        assertTrue(d1 != d0);
        // range 与 d1 都是 yqsdk_certification1：只有退出
        assertNull(range.findViewById(R.id.yqTvCertification));
        assertNull(d1.findViewById(R.id.yqTvCertification));
        assertNotNull(d1.findViewById(R.id.yqTvExit));

        // 认证完成(2)：都关掉
        d0.findViewById(R.id.yqTvCertification).performClick();
        s.server.setCertification(null, "is_check_idcard", 2);
        SY277SDK.getInstance().resume(s.game);
        await(() -> !d0.isShowing() && !d1.isShowing() && !range.isShowing());
        assertFalse(d0.isShowing() || d1.isShowing() || range.isShowing());
        s.stop();
    }

    @Test
    public void pauseInBackgroundStopsTheCountUntilResume() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start();
        SY277SDK sdk = SY277SDK.getInstance();
        // A foreground process entry for the game's package is given to the shadow
        // ActivityManager, so onPause can check whether the game is still in front.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(s.game.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) s.game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // isPause is cleared first, so the next assertion shows that onPause left it false while
        // the process was in the foreground.
        sdk.isPause = false;
        sdk.onPause(s.game);
        assertFalse(sdk.isPause);
        // Marking the process cached models the game going to the background; onPause must now set
        // isPause.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        sdk.onPause(s.game);
        assertTrue(sdk.isPause);
        // 回到游戏：继续计时
        sdk.onResume(s.game);
        assertFalse(sdk.isPause);
        s.stop();
    }

    /** 正在显示、内容为 text 的对话框 */
    private static List<Dialog> shown(String text) {
        // Matches on the text of yqTvContent with contentEquals, which also works for Spanned
        // text. Dialogs without that view, or no longer showing, are skipped.
        List<Dialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tv = d.findViewById(R.id.yqTvContent);
            if (d.isShowing() && tv != null && text.contentEquals(tv.getText())) list.add(d);
        }
        return list;
    }
}
