/*
 * Holds the game configuration built by parse from a JSONObject: ids, service paths, buoy icons,
 * version and download data, trial settings and two optional plugin blocks. parse reads keys with
 * opt accessors, so missing keys become "" or 0 instead of raising errors. Most getters return the
 * stored value unchanged. The login, pay, close and user-center getters prepend
 * Constant.REQUEST_URL to the stored path, and the login getter also appends an emulator flag read
 * from the SDKModel singleton. The two plugin getters hide a plugin whose status is 0.
 */
package com.sy277.sdk.model;

import com.sy277.sdk.api.Constant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKInfoBean {
    private String gameid;
    private String gamename;
    private String login_url;
    private String pay_url;
    /**
     * Set by parse only when the JSON request_url value is not an array; otherwise it stays null.
     */
    private String request_url;
    /**
     * Filled only when request_url arrives as a JSON array; otherwise it stays null.
     */
    private List<String> requestUrlList;
    /**
     * True only when is_show_buoy reads as the text "1" through optString, so both 1 and "1" in
     * the JSON turn it on.
     */
    private boolean is_show_buoy;

    private String app_name;// 应用名称
    private String app_icon;// 应用图标
    /**
     * Stays null when app_package_list is missing or JSON null.
     */
    private List<String> app_package_list;// 多个应用包名
    private String app_url;// app地址

    /**
     * Kept as raw text; getAppPackages parses it as a JSON array on each call.
     */
    private String andspackagename;// app的包名
    private String appid;// APP ID
    private String buoy_url;
    private String buoy_icon_left;
    private String buoy_icon_right;
    private String buoy_icon_top;
    private String buoy_icon_bottom;
    private String buoy_iocn;
    private int buoy_icon_remote;
    private String time;
    private String andsversion;// 版本号
    /**
     * Read with optInt, so a missing or non-numeric andsvscode gives 0.
     */
    private int andsvscode;// 版本号
    private String down_url;
    private String close_url;
    private String is_show_banner;
    private String is_show_help;
    private String user_share;
    private String usercenter_url;
    private String quick_speed;
    private String trial_icon;
    private TouTiaoPlug toutiao_plug;
    private UmengPlug umeng_plug;

    /**
     * parse always overwrites this, with 0 when is_trial is absent.
     */
    private int isTrial = 0;

    private String trialUrl = "";// 免费试玩地址

    public List<String> getRequestUrlList() {
        return requestUrlList;
    }

    public void setRequestUrlList(List<String> requestUrlList) {
        this.requestUrlList = requestUrlList;
    }

    public String getAndspackagename() {
        return andspackagename;
    }

    public void setAndspackagename(String andspackagename) {
        this.andspackagename = andspackagename;
    }

    /**
     * Builds a new list on every call. For example, ["a.b","c.d"] gives [a.b, c.d]. An empty or
     * non-array value is logged and gives an empty list. A failure partway keeps the elements
     * added before it.
     */
    public ArrayList<String> getAppPackages() {
        String json = getAndspackagename();
        ArrayList<String> list = new ArrayList<>();
        try {
            final JSONArray array = new JSONArray(json);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getUser_share() {
        return user_share;
    }

    public void setUser_share(String user_share) {
        this.user_share = user_share;
    }

    /**
     * Returns null both when no toutiao_plug block was parsed and when its status is 0; any other
     * status returns the block.
     */
    public TouTiaoPlug getTouTiaoPlug() {
        if (toutiao_plug != null && toutiao_plug.getStatus() == 0)
            return null;
        return toutiao_plug;
    }

    public void setTouTiaoPlug(TouTiaoPlug toutiao_plug) {
        this.toutiao_plug = toutiao_plug;
    }

    public void setUmengPlug(UmengPlug umengPlug) {
        this.umeng_plug = umengPlug;
    }

    /**
     * Same rule as getTouTiaoPlug: null when absent or when status is 0.
     */
    public UmengPlug getUmengPlug() {
        if (umeng_plug != null && umeng_plug.getStatus() == 0)
            return null;
        return umeng_plug;
    }

    /**
     * Filled by parseTouTiaoPlug from the nested toutiao_plug object.
     */
    public static class TouTiaoPlug {
        private int status;
        private int toutiao_app_id;
        private String toutiao_app_name;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setToutiao_app_id(int toutiao_app_id) {
            this.toutiao_app_id = toutiao_app_id;
        }

        public void setToutiao_app_name(String toutiao_app_name) {
            this.toutiao_app_name = toutiao_app_name;
        }

        public int getToutiao_app_id() {
            return toutiao_app_id;
        }

        public String getToutiao_app_name() {
            return toutiao_app_name;
        }
    }

    /**
     * Filled by parseUmengPlug from the nested umeng_plug object.
     */
    public static class UmengPlug {
        private int status;
        private String uMengAppKey;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getuMengAppKey() {
            return uMengAppKey;
        }

        public void setuMengAppKey(String uMengAppKey) {
            this.uMengAppKey = uMengAppKey;
        }
    }

    /**
     * Never returns null. A null input gives a bean that keeps its declared defaults: isTrial 0,
     * trialUrl "", and others null or 0.
     */
    public static SDKInfoBean parse(JSONObject jsonObject) {
        SDKInfoBean sdkInfoBean = new SDKInfoBean();
        if (jsonObject == null) return sdkInfoBean;

        // The trial keys get explicit fallbacks matching the field initialisers: a missing
        // is_trial gives 0 and a missing trial_url gives "".
        sdkInfoBean.setIsTrial(jsonObject.optInt("is_trial", 0));
        sdkInfoBean.setTrialUrl(jsonObject.optString("trial_url", ""));
        sdkInfoBean.setTrial_icon(jsonObject.optString("trial_icon", ""));

        // optString without a fallback returns "" for a missing key, so the string fields set here
        // are "" after parse, never null.
        sdkInfoBean.setGameid(jsonObject.optString("gameid"));
        sdkInfoBean.setGamename(jsonObject.optString("gamename"));

        sdkInfoBean.setLogin_url(jsonObject.optString("login_url"));
        sdkInfoBean.setPay_url(jsonObject.optString("pay_url"));
        sdkInfoBean.setClose_url(jsonObject.optString("close_url"));

        sdkInfoBean.setBuoy_url(jsonObject.optString("buoy_url"));
        sdkInfoBean.setUsercenter_url(jsonObject.optString("usercenter_url"));

        sdkInfoBean.setIs_show_buoy("1".equals(jsonObject.optString("is_show_buoy")));

        sdkInfoBean.setBuoy_icon_remote(jsonObject.optInt("buoy_icon_remote"));
        sdkInfoBean.setBuoy_icon_left(jsonObject.optString("buoy_icon_left"));
        sdkInfoBean.setBuoy_icon_right(jsonObject.optString("buoy_icon_right"));
        sdkInfoBean.setBuoy_icon_top(jsonObject.optString("buoy_icon_top"));
        sdkInfoBean.setBuoy_icon_bottom(jsonObject.optString("buoy_icon_bottom"));
        sdkInfoBean.setBuoy_iocn(jsonObject.optString("buoy_iocn"));

        sdkInfoBean.setTime(jsonObject.optString("time"));
        sdkInfoBean.setAndsversion(jsonObject.optString("andsversion"));
        sdkInfoBean.setAndsvscode(jsonObject.optInt("andsvscode"));
        sdkInfoBean.setDown_url(jsonObject.optString("down_url"));

        sdkInfoBean.setIs_show_banner(jsonObject.optString("is_show_banner"));
        sdkInfoBean.setIs_show_help(jsonObject.optString("is_show_help"));
        sdkInfoBean.setAndspackagename(jsonObject.optString("andspackagename"));
        sdkInfoBean.setApp_name(jsonObject.optString("app_name"));
        sdkInfoBean.setApp_icon(jsonObject.optString("app_icon"));
        sdkInfoBean.setApp_url(jsonObject.optString("app_url"));

        // isNull is true for both a missing key and JSON null, so app_package_list is left unset
        // in either case.
        if (!jsonObject.isNull("app_package_list")) {
            JSONArray jsonArray = jsonObject.optJSONArray("app_package_list");
            ArrayList<String> app_package_list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // A non-string element such as a number fails the cast. The exception is
                    // caught per element, so only that element is skipped and the rest are kept.
                    String pack = (String) jsonArray.get(i);
                    app_package_list.add(pack);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sdkInfoBean.setApp_package_list(app_package_list);
        }

        // request_url may be an array or a single value. An array fills requestUrlList and leaves
        // request_url null; anything else is stored as text.
        final JSONArray request_url_array = jsonObject.optJSONArray("request_url");
        if (request_url_array != null) {
            ArrayList<String> temp_request_url_list = new ArrayList<>();
            try {
                // Here the try wraps the whole loop, so the first non-string element ends it. The
                // entries before it are still kept: ["a", 5, "b"] gives [a].
                for (int i = 0; i < request_url_array.length(); i++) {
                    String jtemp = (String) request_url_array.get(i);
                    temp_request_url_list.add(jtemp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sdkInfoBean.setRequestUrlList(temp_request_url_list);
        } else {
            sdkInfoBean.setRequest_url(jsonObject.optString("request_url"));
        }


        // Both plugin blocks share one try. If toutiao_plug is not an object, getJSONObject throws
        // and umeng_plug is never read. appid and user_share below are still set.
        try {
            if (!jsonObject.isNull("toutiao_plug")) {//头条启动统计
                JSONObject toutiaojson = jsonObject.getJSONObject("toutiao_plug");
                sdkInfoBean.setTouTiaoPlug(parseTouTiaoPlug(toutiaojson));
            }
            if (!jsonObject.isNull("umeng_plug")) {//友盟插件
                JSONObject umeng_json = jsonObject.getJSONObject("umeng_plug");
                sdkInfoBean.setUmengPlug(parseUmengPlug(umeng_json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sdkInfoBean.setAppid(jsonObject.optString("appid"));
        sdkInfoBean.setUser_share(jsonObject.optString("user_share"));

        return sdkInfoBean;
    }

    /**
     * A missing toutiao_status yields 0, which getTouTiaoPlug treats as off.
     */
    private static TouTiaoPlug parseTouTiaoPlug(JSONObject jsonObject) {
        TouTiaoPlug extraPlug = new TouTiaoPlug();
        if (jsonObject != null) {
            extraPlug.setStatus(jsonObject.optInt("toutiao_status"));
            extraPlug.setToutiao_app_id(jsonObject.optInt("toutiao_app_id"));
            extraPlug.setToutiao_app_name(jsonObject.optString("toutiao_app_name"));
        }
        return extraPlug;
    }

    /**
     * A missing umeng_status yields 0, which getUmengPlug treats as off.
     */
    private static UmengPlug parseUmengPlug(JSONObject jsonObject) {
        UmengPlug umengPlug = new UmengPlug();
        if (jsonObject != null) {
            umengPlug.setStatus(jsonObject.optInt("umeng_status"));
            umengPlug.setuMengAppKey(jsonObject.optString("umeng_appkey"));
        }
        return umengPlug;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public List<String> getApp_package_list() {
        return app_package_list;
    }

    public void setApp_package_list(List<String> app_package_list) {
        this.app_package_list = app_package_list;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_icon() {
        return app_icon;
    }

    public void setApp_icon(String app_icon) {
        this.app_icon = app_icon;
    }

    /**
     * Joined by plain string concatenation, so an unset path appears as the text "null" after the
     * prefix.
     */
    public String getClose_url() {
        return Constant.REQUEST_URL + close_url;
    }

    public void setClose_url(String close_url) {
        this.close_url = close_url;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getGamename() {
        return gamename;
    }

    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    public String getLogin_url() {
        // Rebuilt on every call as REQUEST_URL + path + "&isEmulator=" + "1" or "0". The flag is
        // joined with "&" directly, so "login?x=1" on an emulator becomes REQUEST_URL +
        // "login?x=1&isEmulator=1". It reflects the current value of SDKModel's emulator flag at
        // call time.
        return Constant.REQUEST_URL + login_url + "&isEmulator=" + (SDKModel.getInstance().isEmulator() ? "1" : "0");
    }

    public void setLogin_url(String login_url) {
        this.login_url = login_url;
    }

    public String getPay_url() {
        // Same prefixing as the close URL, with no emulator flag.
        return Constant.REQUEST_URL + pay_url;
    }

    public void setPay_url(String pay_url) {
        this.pay_url = pay_url;
    }

    public String getRequest_url() {
        return request_url;
    }

    public void setRequest_url(String request_url) {
        this.request_url = request_url;
    }

    public boolean is_show_buoy() {
        return is_show_buoy;
    }

    public void setIs_show_buoy(boolean is_show_buoy) {
        this.is_show_buoy = is_show_buoy;
    }

    public String getBuoy_url() {
        return buoy_url;
    }

    public void setBuoy_url(String buoy_url) {
        this.buoy_url = buoy_url;
    }

    public String getBuoy_icon_left() {
        return buoy_icon_left;
    }

    public void setBuoy_icon_left(String buoy_icon_left) {
        this.buoy_icon_left = buoy_icon_left;
    }

    public int getBuoy_icon_remote() {
        return buoy_icon_remote;
    }

    public void setBuoy_icon_remote(int buoy_icon_remote) {
        this.buoy_icon_remote = buoy_icon_remote;
    }

    public String getBuoy_icon_right() {
        return buoy_icon_right;
    }

    public void setBuoy_icon_right(String buoy_icon_right) {
        this.buoy_icon_right = buoy_icon_right;
    }

    public String getBuoy_iocn() {
        return buoy_iocn;
    }

    public void setBuoy_iocn(String buoy_iocn) {
        this.buoy_iocn = buoy_iocn;
    }

    public String getBuoy_icon_top() {
        return buoy_icon_top;
    }

    public void setBuoy_icon_top(String buoy_icon_top) {
        this.buoy_icon_top = buoy_icon_top;
    }

    public String getBuoy_icon_bottom() {
        return buoy_icon_bottom;
    }

    public void setBuoy_icon_bottom(String buoy_icon_bottom) {
        this.buoy_icon_bottom = buoy_icon_bottom;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAndsversion() {
        return andsversion;
    }

    public void setAndsversion(String andsversion) {
        this.andsversion = andsversion;
    }

    public int getAndsvscode() {
        return andsvscode;
    }

    public void setAndsvscode(int andsvscode) {
        this.andsvscode = andsvscode;
    }

    public String getDown_url() {
        return down_url;
    }

    public void setDown_url(String down_url) {
        this.down_url = down_url;
    }

    public String getIs_show_banner() {
        return is_show_banner;
    }

    public void setIs_show_banner(String is_show_banner) {
        this.is_show_banner = is_show_banner;
    }

    public String getIs_show_help() {
        return is_show_help;
    }

    public void setIs_show_help(String is_show_help) {
        this.is_show_help = is_show_help;
    }

    public String getUsercenter_url() {
        // Prefixed with Constant.REQUEST_URL in the same way as the pay and close paths.
        return Constant.REQUEST_URL + usercenter_url;
    }

    public void setUsercenter_url(String usercenter_url) {
        this.usercenter_url = usercenter_url;
    }

    public String getQuick_speed() {
        return quick_speed;
    }

    public void setQuick_speed(String quick_speed) {
        this.quick_speed = quick_speed;
    }

    public int getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(int isTrial) {
        this.isTrial = isTrial;
    }

    public String getTrialUrl() {
        return trialUrl;
    }

    public void setTrialUrl(String trialUrl) {
        this.trialUrl = trialUrl;
    }

    public String getTrial_icon() {
        return trial_icon;
    }

    public void setTrial_icon(String trial_icon) {
        this.trial_icon = trial_icon;
    }
}
