/*
 * Builds a dialog with no title around a view the caller supplies, and sizes and places its window
 * from the constructor arguments.
 */
package com.sy277.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 通用对话框：显示传入的 View，窗口宽高和位置由调用方指定
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context, View view, int width, int height, int gravity) {
        super(context);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        Window window = getWindow();
        window.setLayout(width, height);
        window.setGravity(gravity);
    }
}
