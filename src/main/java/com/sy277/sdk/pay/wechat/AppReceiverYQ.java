/*
 * Receives a WeChat plug-in payment result as a broadcast and forwards it to the SDK callback. The
 * intent carries out_trade_no, return_code and return_msg. A return_code of SUCCESS, FAIL or
 * CANCEL picks the branch; any other code, or no registered callback, does nothing. Only on
 * success, and only while H5WebActivity.activity is set, the result JSON is also handed to that
 * Activity, which is then finished.
 */
package com.sy277.sdk.pay.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.ui.H5WebActivity;
import com.sy277.sdk.utils.L;

import java.util.Map;
import java.util.TreeMap;

public class AppReceiverYQ extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        L.e("AppReceiverYQ");
        String out_trade_no = intent.getStringExtra("out_trade_no");
        String return_code = intent.getStringExtra("return_code");
        String return_msg = intent.getStringExtra("return_msg");

        SY277Callback callback = SY277SDK.getInstance().getCallback();
        if (callback != null) {
            if ("SUCCESS".equals(return_code)) {
                Map<String, String> m = new TreeMap<>();
                m.put("state", "1");//返回成功状态码
                m.put("msg", "ok");
                m.put("data", "");
                // TreeMap sorts its keys, so str is {"data":"","msg":"ok","state":"1"}.
                String str = map2Json(m);
                // The callback gets true and the order number after a prefix, for example
                // pay_success:12345 for order 12345.
                callback.onPay(true, "pay_success:" + out_trade_no);
                if (H5WebActivity.activity != null) {
                    //发送回调到H5
                    exitH5Activity(H5WebActivity.activity, str, H5WebActivity.resultCode_wechat_pay); //pay success
                }
            } else if ("FAIL".equals(return_code)) {
                Map<String, String> m = new TreeMap<>();
                m.put("state", "-1");
                m.put("msg", "fail");
                m.put("data", "");
                map2Json(m);
                // return_msg is passed on as read, and it is null if the broadcast lacks that
                // extra.
                callback.onPay(false, return_msg);
            } else if ("CANCEL".equals(return_code)) {
                Map<String, String> m = new TreeMap<>();
                m.put("state", "1099");
                m.put("msg", "cancel");
                m.put("data", "");
                map2Json(m);
                callback.onPay(false, "cancel");
            }
        }
    }

    /**
     * Puts the JSON in the callback_data extra and finishes the Activity, so whatever started it
     * for a result receives result_code and that data.
     */
    private void exitH5Activity(Activity activity, String resultJson, int result_code) {
        Intent data = new Intent();
        data.putExtra("callback_data", resultJson);
        activity.setResult(result_code, data);
        activity.finish();
    }

    /**
     * Writes each entry as "key":"value" followed by a comma, then cuts the last character to drop
     * the trailing comma. An empty map therefore loses its opening brace and returns just "}".
     */
    private String map2Json(Map<String, String> map) {
        String retStr = "";
        retStr += "{";
        for (String str : map.keySet()) {
            String value = map.get(str);
            retStr += "\"" + str + "\":\"" + value + "\",";
        }
        retStr = retStr.substring(0, retStr.length() - 1);
        retStr += "}";
        return retStr;
    }
}
