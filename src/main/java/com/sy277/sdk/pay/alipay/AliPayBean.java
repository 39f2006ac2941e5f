/*
 * Holds the order number, pay string and version read from an Alipay order reply in JSON. parse
 * builds the bean, and the getters hand the values on.
 */
package com.sy277.sdk.pay.alipay;

import org.json.JSONObject;

public class AliPayBean {
    private String out_trade_no;
    private String pay_str;
    private String version;

    /**
     * Given null, it returns a bean whose three fields stay null. Otherwise optString turns each
     * missing key into an empty string, so callers see "" rather than null for absent fields.
     */
    public static AliPayBean parse(JSONObject jsonObject){
        AliPayBean aliPayBean = new AliPayBean();
        if(jsonObject == null) {
            return aliPayBean;
        }

        aliPayBean.setOut_trade_no(jsonObject.optString("out_trade_no"));
        aliPayBean.setPay_str(jsonObject.optString("pay_str"));
        aliPayBean.setVersion(jsonObject.optString("version"));

        return aliPayBean;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getPay_str() {
        return pay_str;
    }

    public void setPay_str(String pay_str) {
        this.pay_str = pay_str;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
