/*
 * Starts WeChat plug-in payments. startPay stores the Activity, checks that WeChat is installed,
 * and hands the package name, order number and URL to a fresh Sy277WXpay. The shared instance is
 * created lazily on first use and keeps the Activity from the last startPay call in mContext.
 */
package com.sy277.sdk.pay.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;

public class Sy277WeChatMethod {
    private static Sy277WeChatMethod mMethod;
    Activity mContext;

    private Sy277WeChatMethod() {

    }

    public static Sy277WeChatMethod getMethod() {
        if (mMethod == null) {
            mMethod = new Sy277WeChatMethod();
        }
        return mMethod;
    }

    /**
     * @param context    上下文对象
     * @param packageName 微信支付插件包名
     * @param out_trade_no 订单号
     * @param wx_url 微信插件支付的URL
     *
     */
    public void startPay(Activity context,String packageName,String out_trade_no,String wx_url) {
        mContext = context;
        // When WeChat is missing, the user gets a toast and no payment starts, but mContext has
        // already been replaced by then.
        if (!isWeixinAvailable(mContext)) {
            Toast.makeText(mContext, "您还未安装微信，请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        Sy277WXpay wxPay = Sy277WXpay.getWxpay(context);
        wxPay.start(packageName, out_trade_no, wx_url);
    }

    /**
     * Scans the installed-package list and returns true at the first entry named com.tencent.mm. A
     * null list, or a list without that name, gives false.
     */
    public boolean isWeixinAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the same scan as isWeixinAvailable for any package name. A null packageName never
     * equals an entry, so the result is false.
     */
    public boolean isAppAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


}
