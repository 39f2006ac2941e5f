/*
 * Holds a WeChat payment order together with the details of the payment plug-in it needs, both
 * read from one JSON object. parse fills the order fields and the plug-in fields from that same
 * object. The plug-in fields name the package to look for, the version code to compare for
 * updates, and the plug-in's download URL, display name and icon. toString prints the order fields
 * plus the plug-in package name.
 */
package com.sy277.sdk.pay.wechat;

import org.json.JSONObject;

public class WechatPay {
    /**
     * The order fields keep the JSON text exactly as read; nothing in this class checks or
     * converts them.
     */
    private String body;
    private String merchantId;
    private String nonce_str;
    private String out_trade_no;
    private String sign;
    private String sub_mch_notify_url;
    private String total_fee;
    private String wx_url;
    private String wxPlugInPackageName;     //判断是否安装的包名
    /**
     * Holds 0 when the JSON has no usable versionCode, because parse reads it with optInt.
     */
    private int wxPlugInVersionCode;       //是否需要更新时，对比的版本号
    private String wx_plug_url;            //下载地址
    private String wx_plug_name;            //中文描述名称
    private String wx_plug_icon;            //图标url

    /**
     * A null object yields a bean whose strings are all null and whose version code is 0.
     * Otherwise any missing string key becomes "", and a missing or non-numeric versionCode
     * becomes 0.
     */
    public static WechatPay parse(JSONObject jsonObject){
        WechatPay wechatPay = new WechatPay();

        if(jsonObject == null){
            return wechatPay;
        }

        wechatPay.setBody(jsonObject.optString("body"));
        wechatPay.setMerchantId(jsonObject.optString("merchantId"));
        wechatPay.setNonce_str(jsonObject.optString("nonce_str"));
        wechatPay.setOut_trade_no(jsonObject.optString("out_trade_no"));
        // total_fee stays text; a numeric JSON value is converted by optString, so 100 becomes
        // "100".
        wechatPay.setTotal_fee(jsonObject.optString("total_fee"));
        wechatPay.setSign(jsonObject.optString("sign"));
        wechatPay.setSub_mch_notify_url(jsonObject.optString("sub_mch_notify_url"));
        wechatPay.setWx_url(jsonObject.optString("wx_url"));

        // The plug-in package name is read from the key package, not from a key matching the field
        // name, and the version code from versionCode.
        wechatPay.setWxPlugInPackageName(jsonObject.optString("package"));
        wechatPay.setWxPlugInVersionCode(jsonObject.optInt("versionCode"));
        // The download URL, display name and icon are read from keys matching their field names
        // and, like the others, become "" when absent.
        wechatPay.setWx_plug_url(jsonObject.optString("wx_plug_url"));
        wechatPay.setWx_plug_name(jsonObject.optString("wx_plug_name"));
        wechatPay.setWx_plug_icon(jsonObject.optString("wx_plug_icon"));

        return wechatPay;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public void setNonce_str(String nonce_str) {
        this.nonce_str = nonce_str;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSub_mch_notify_url() {
        return sub_mch_notify_url;
    }

    public void setSub_mch_notify_url(String sub_mch_notify_url) {
        this.sub_mch_notify_url = sub_mch_notify_url;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }

    public String getWx_url() {
        return wx_url;
    }

    public void setWx_url(String wx_url) {
        this.wx_url = wx_url;
    }

    public String getWxPlugInPackageName() {
        return wxPlugInPackageName;
    }

    public void setWxPlugInPackageName(String wxPlugInPackageName) {
        this.wxPlugInPackageName = wxPlugInPackageName;
    }

    public int getWxPlugInVersionCode() {
        return wxPlugInVersionCode;
    }

    public void setWxPlugInVersionCode(int wxPlugInVersionCode) {
        this.wxPlugInVersionCode = wxPlugInVersionCode;
    }

    public String getWx_plug_url() {
        return wx_plug_url;
    }

    public void setWx_plug_url(String wx_plug_url) {
        this.wx_plug_url = wx_plug_url;
    }

    public String getWx_plug_name() {
        return wx_plug_name;
    }

    public void setWx_plug_name(String wx_plug_name) {
        this.wx_plug_name = wx_plug_name;
    }

    public String getWx_plug_icon() {
        return wx_plug_icon;
    }

    public void setWx_plug_icon(String wx_plug_icon) {
        this.wx_plug_icon = wx_plug_icon;
    }

    /**
     * The version code and the plug-in URL, name and icon are left out, so two beans that differ
     * only in those print the same.
     */
    @Override
    public String toString() {
        return "WechatPay{" +
                "body='" + body + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", nonce_str='" + nonce_str + '\'' +
                ", out_trade_no='" + out_trade_no + '\'' +
                ", sign='" + sign + '\'' +
                ", sub_mch_notify_url='" + sub_mch_notify_url + '\'' +
                ", total_fee='" + total_fee + '\'' +
                ", wx_url='" + wx_url + '\'' +
                ", wxPlugInPackageName='" + wxPlugInPackageName + '\'' +
                '}';
    }
}
