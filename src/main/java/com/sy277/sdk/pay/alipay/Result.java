/*
 * Turns Alipay results into three public fields, from either the String form returned by pay() or
 * the Map form returned by payV2(). getValue parses the String form: it takes the text between
 * "key={" and the next "};", or the last "}" for the final field.
 */
package com.sy277.sdk.pay.alipay;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝支付结果：resultStatus 9000 成功，8000 处理中，6001 用户取消，其他失败
 */
public class Result {
    public String resultStatus;
    public String memo;
    public String result;

    /**
     * pay() 的结果："resultStatus={9000};memo={...};result={...}"
     */
    public Result(String rawResult) {
        // A missing key gives "" here, whereas the Map constructor gives null.
        resultStatus = getValue(rawResult, "resultStatus");
        memo = getValue(rawResult, "memo");
        result = getValue(rawResult, "result");
    }

    /**
     * payV2() 的结果
     */
    public Result(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
        result = rawResult.get("result");
    }

    private static String getValue(String content, String key) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        // Example: in "resultStatus={9000};memo={};result={x}", result has no "};" after it, so
        // end is the last "}" and the value is "x".
        int end = content.indexOf("};", start);
        if (end < 0) {
            end = content.lastIndexOf("}");
        }
        // end < start happens when no closing brace follows, for example when lastIndexOf returns
        // -1, and then the value is "".
        return end < start ? "" : content.substring(start, end);
    }
}
