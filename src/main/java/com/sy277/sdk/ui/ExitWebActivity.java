/*
 * Opens the shared H5 web page in exit mode by starting this subclass with the url, a type extra
 * of -1 and the requested orientation.
 */
package com.sy277.sdk.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * 退出页面：H5WebActivity 的 EXIT 模式（type = -1）
 */
public class ExitWebActivity extends H5WebActivity {

    /**
     * @param orientation 0：横屏  1：竖屏
     */
    public static void goToWebActivity(Activity mActivity, String url, int orientation) {
        Intent intent = new Intent(mActivity, ExitWebActivity.class);
        intent.putExtra("url", url);
        // -1 is the type value that marks exit mode, while HomeWebActivity passes 0.
        intent.putExtra("type", -1);
        intent.putExtra("orientation", orientation);
        mActivity.startActivity(intent);
    }
}
