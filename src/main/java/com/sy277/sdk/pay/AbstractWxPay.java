package com.sy277.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.sy277.sdk.pay.wechat.AppReceiverYQ;
import com.sy277.sdk.utils.L;

/**
 * 微信支付插件：把订单交给插件 app 去支付，插件支付完后向本 app 的 AppReceiverYQ 发广播
 * （extras: out_trade_no, return_code SUCCESS/FAIL/CANCEL, return_msg）
 */
public abstract class AbstractWxPay {
    protected Activity mActivity;

    public AbstractWxPay(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * @return 插件安装包文件名
     */
    protected abstract String getPlugInFileName();

    /**
     * 启动插件支付
     *
     * @param packageName  插件包名
     * @param out_trade_no 订单号
     * @param wx_url       微信插件支付的URL
     */
    public void start(String packageName, String out_trade_no, String wx_url) {
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the plugin is not installed or has no launcher activity; nothing starts and no
        // result broadcast will arrive.
        if (intent == null) {
            L.e("wx plugin not found: " + packageName + " (" + getPlugInFileName() + ")");
            return;
        }
        intent.putExtra("out_trade_no", out_trade_no);
        intent.putExtra("wx_url", wx_url);
        // 插件用这两个值把结果广播回来: intent.setClassName(package_name, receiver_name)
        intent.putExtra("package_name", mActivity.getPackageName());
        // The receiver class name must match AppReceiverYQ exactly, or the plugin's result
        // broadcast finds no target.
        intent.putExtra("receiver_name", AppReceiverYQ.class.getName());
        mActivity.startActivity(intent);
    }
}
