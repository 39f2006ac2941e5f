/*
 * Runs Alipay payments on worker threads and posts the result to a Handler the caller supplies.
 * One shared instance keeps the Activity from the latest getInstance call, and each payment thread
 * reads it only when that thread runs. pay posts a String result tagged SDK_PAY_FLAG_V1, while
 * payV2 posts a Map tagged SDK_PAY_FLAG_V2. mHandler turns either kind of result into a toast
 * based on its status code.
 */
package com.sy277.sdk.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.sy277.sdk.utils.L;

import java.util.Map;

/**
 * 作用描述  支付宝支付对象
 */
public class AliPayInstance {

    private Activity mContext;
    private static AliPayInstance instance;

    public static final int SDK_PAY_FLAG_V1 = 1;
    public static final int SDK_PAY_FLAG_V2 = 2;
    public static final int SDK_CHECK_FLAG = 2;

    private AliPayInstance(Activity activity){
        this.mContext = activity;
    }

    /**
     * The first call creates the instance. Every call, the first included, then replaces the
     * stored Activity, so PayTask uses the Activity of the most recent caller.
     */
    public static AliPayInstance getInstance(Activity activity){

        if(instance == null){
            synchronized (AliPayInstance.class){
                instance = new AliPayInstance(activity);
            }
        }
        // 用本次调用的 Activity，不留住先前已结束的
        instance.mContext = activity;
        return instance;
    }

    /**
     * 支付宝原生支付
     * @param payInfo
     * @param handler
     */
    public void pay(final String payInfo,final Handler handler) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // mContext is read here, when the thread runs, so a getInstance call made between
                // pay and this moment changes which Activity hosts the payment.
                PayTask alipay = new PayTask(mContext);
                L.e("payInfo:" + payInfo);
                // PayTask blocks until the Alipay flow ends, which is why it runs on a new thread
                // rather than the caller's.
                String result = alipay.pay(payInfo, true);

                // The what value SDK_PAY_FLAG_V1 and a String obj let the receiving Handler tell
                // this result from a payV2 result, which carries a Map instead.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG_V1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 支付宝单独签名支付
     * @param payInfo       完整的符合支付宝参数规范的订单信息
     * @param handler
     */
    public void payV2(final String payInfo,final Handler handler) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mContext);
                L.e("payInfo:" + payInfo);
                // payV2 returns the result as a map of keys rather than one string, and the map is
                // posted unchanged as msg.obj.
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG_V2;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * instance.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG_V1:
                case SDK_PAY_FLAG_V2: {
                    String resultStatus = "";
                    // If obj is neither a String nor a Map, resultStatus stays "" and the failure
                    // toast is shown.
                    if(msg.obj instanceof String) {
                        Result payResult = new Result((String) msg.obj);
                        resultStatus = payResult.resultStatus;
                    }else if(msg.obj instanceof Map){
                        Result payResult = new Result((Map<String, String>) msg.obj);
                        resultStatus = payResult.resultStatus;
                    }
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();

                    } else if(TextUtils.equals(resultStatus, "8000")){
                        Toast.makeText(mContext, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };
}
