/*
 * Shows a progress dialog with no title whose layout and message view are found by resource name.
 * show(String) sets the text and then displays the dialog in one call.
 */
package com.sy277.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.sy277.sdk.utils.MResource;

/**
 * 加载中对话框
 */
public class LoadingAlertDialog extends Dialog {
    private TextView tvMessage;

    public LoadingAlertDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MResource.getResourceId(activity, "layout", "yqsdk_loading_dialog"));
        // The TextView is looked up once here, so setMessage can change the text even while the
        // dialog is showing.
        tvMessage = findViewById(MResource.getResourceId(activity, "id", "yqsdk_tv_loading_message"));
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    public void show(String message) {
        setMessage(message);
        show();
    }
}
