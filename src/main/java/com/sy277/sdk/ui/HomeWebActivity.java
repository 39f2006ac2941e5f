/*
 * Opens the shared web page with type 0 and lets the caller hide its title bar. The flag travels
 * as an intent extra and is applied in onCreate after the parent has run.
 */
package com.sy277.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sy277.sdk.utils.MResource;

/**
 * 内置网页：加载 H5 页面中的链接（loadLocalUrl），可显示或隐藏标题栏
 */
public class HomeWebActivity extends H5WebActivity {

    /**
     * @param isShowHeader 1：显示标题栏  0：隐藏标题栏
     */
    public static void goToWebActivity(Activity mActivity, String url, int isShowHeader) {
        Intent intent = new Intent(mActivity, HomeWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 0);
        intent.putExtra("isShowHeader", isShowHeader);
        mActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 1, so the header shows unless told otherwise. Any value
        // other than 1, not only 0, hides it.
        int isShowHeader = getIntent().getIntExtra("isShowHeader", 1);
        // This runs after super.onCreate so the lookup sees whatever layout the parent set. GONE
        // also gives back the bar's space, unlike INVISIBLE.
        findViewById(MResource.getResourceId(this, "id", "layout_web_title"))
                .setVisibility(isShowHeader == 1 ? View.VISIBLE : View.GONE);
    }
}
