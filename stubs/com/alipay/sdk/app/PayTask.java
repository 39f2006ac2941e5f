/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (a billing service that cannot be had here).
 * Nothing is paid: every call answers resultStatus 6001 (the user cancelled), unless a test has set
 * another answer for the next call with PayTask.setNextResultStatus(...).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String UNPAID_STATUS = "6001";

    private static volatile String nextResultStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * 只对下一次 pay/payV2 生效，之后回到 6001
     */
    public static void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        String status = takeStatus();
        return "resultStatus={" + status + "};memo={" + memo(status) + "};result={}";
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = takeStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", memo(status));
        result.put("result", "");
        return result;
    }

    private static synchronized String takeStatus() {
        String status = nextResultStatus != null ? nextResultStatus : UNPAID_STATUS;
        nextResultStatus = null;
        return status;
    }

    private static String memo(String status) {
        return UNPAID_STATUS.equals(status) ? "用户中途取消" : "";
    }
}
