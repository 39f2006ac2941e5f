/*
 * Points the WeChat plug-in payment logic of AbstractWxPay at the plug-in file YqWxPay.apk.
 */
package com.sy277.sdk.pay.wechat;

import android.app.Activity;

import com.sy277.sdk.pay.AbstractWxPay;

public class Sy277WXpay extends AbstractWxPay {

    private static Sy277WXpay mWXpay;
    public static final String packageName = "com.sy277.safe.plugin";


    private Sy277WXpay(Activity context){
        super(context);
    }

    @Override
    protected String getPlugInFileName() {
        return "YqWxPay.apk";
    }

    /**
     * Builds a new object on every call and overwrites mWXpay, so the static field holds only the
     * latest one.
     */
    public static Sy277WXpay getWxpay(Activity context) {
        mWXpay = new Sy277WXpay(context);
        return mWXpay;
    }


}
