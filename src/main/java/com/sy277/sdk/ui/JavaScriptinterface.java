/*
 * Bridges a WebView's page script to the Android host, so the SDK's H5 pages can report login,
 * payment and exit results, start Alipay or WeChat payments, read and write cached accounts and
 * stored credentials, and open other apps, the dialer or a browser. Most callbacks parse a JSON
 * string with "state", "msg" and "data" fields on the UI thread and notify the game's
 * SY277Callback. Several then finish the hosting activity with a result code and the raw JSON
 * under "callback_data". Alipay runs asynchronously: doAliPay shows a loading dialog and hands
 * mHandler to AliPayInstance, whose later message lands in handleAlipayResult. Shared state is the
 * activity, the per-platform preferences name spName, the page URL that gates account reads, and a
 * lazily created screenshot helper.
 */
package com.sy277.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.core.CloudSdkHelper;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.db.UserBean;
import com.sy277.sdk.encrypt.AESEncrypt;
import com.sy277.sdk.encrypt.MD5Utils;
import com.sy277.sdk.model.CacheManager;
import com.sy277.sdk.model.SDKInfoBean;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.model.SDKUserInfoBean;
import com.sy277.sdk.model.SY277Model;
import com.sy277.sdk.pay.alipay.AliPayBean;
import com.sy277.sdk.pay.alipay.AliPayInstance;
import com.sy277.sdk.pay.alipay.Result;
import com.sy277.sdk.pay.wechat.Sy277WeChatMethod;
import com.sy277.sdk.pay.wechat.WechatPay;
import com.sy277.sdk.screenshots.GlobalScreenShot;
import com.sy277.sdk.utils.AppsUtils;
import com.sy277.sdk.utils.DeviceHelper;
import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.MResource;
import com.sy277.sdk.utils.SPUtils;
import com.sy277.sdk.utils.SizeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptinterface {
    private final static String TAG = JavaScriptinterface.class.getSimpleName();
    /**
     * Created in the constructor and shown by doAliPay. It is dismissed when mHandler receives any
     * message, or when dismiss() is called.
     */
    LoadingAlertDialog loadingAlertDialog;
    private Activity mActivity;
    /**
     * The constructor appends "_" plus the platform tag, so each platform gets its own preference
     * file; a tag "abc" gives "qy_sdk_sp_abc". The file holds the "mobile" and "auth" values
     * written by setSdkData and read by getSdkData.
     */
    private String spName = "qy_sdk_sp";
    // 当前页面的地址（页面开始加载时更新），存下的账号只交给平台自己域名下的页面
    volatile String pageUrl;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this bridge, and
     * Alipay results are posted to it. Every message first closes the loading dialog, whatever its
     * type. Exceptions are printed, so a malformed result does not escape handleMessage.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {

                if (loadingAlertDialog != null && loadingAlertDialog.isShowing()) {
                    loadingAlertDialog.dismiss();
                }
                handleAlipayResult(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public JavaScriptinterface(Activity activity) {
        mActivity = activity;
        // Seeded from the launching intent's "url" extra, so getSdkUser has a host to check from
        // the start. It is null when the extra is missing, and getSdkUser then returns an empty
        // string.
        pageUrl = activity.getIntent().getStringExtra("url");
        if (loadingAlertDialog == null) {
            loadingAlertDialog = new LoadingAlertDialog(mActivity);
        }
        spName = spName + "_" + SDKModel.getInstance().getSdkPlatformTag();
    }

    @JavascriptInterface
    public String getInterface() {
        // A fixed name the page can query; it takes no part in any other logic here.
        return "sdkcall";
    }

    @JavascriptInterface
    public int isEmulator() {
        //云游戏时模拟器处理为false
        if (CloudSdkHelper.isCloudGame) {
            return 0;
        }
        // Booleans cross the bridge as 1 or 0, and pages test the number.
        return SDKModel.getInstance().isEmulator() ? 1 : 0;
    }

    @JavascriptInterface
    public int isCloudGame() {
        return CloudSdkHelper.isCloudGame ? 1 : 0;
    }


    @JavascriptInterface
    public void onCloudGamePay(String url){
        // The URL is passed to CloudSdkHelper.pay as received; no parsing or checking happens
        // here.
        CloudSdkHelper.pay(url);
    }

    @JavascriptInterface
    public int isContainsWeiXinH5() {
        // Returns 1 unconditionally; nothing on the device is inspected.
        return 1;
    }

    @JavascriptInterface
    public String getSdkData() {
        // A new SPUtils is built on each call over the per-platform file, so values written by
        // setSdkData are visible here.
        SPUtils spUtils = new SPUtils(mActivity, spName);
        String auth = spUtils.getString("auth");
        String gameid = SDKModel.getInstance().gameID;
        String tgid = SDKModel.getInstance().channel;
        String mobile = spUtils.getString("mobile");
        String time = SDKModel.getInstance().getSDKInfo().getTime();
        // Missing values become "" so that no null text enters the signed string or the query.
        mobile = TextUtils.isEmpty(mobile) ? "" : mobile;
        auth = TextUtils.isEmpty(auth) ? "" : auth;
        // The signed text is auth, gameid, mobile, tgid, time and the sign key joined without
        // separators. For example, empty auth and mobile, gameid "12", tgid "3" and time "100"
        // sign "123100" followed by the key. auth is signed but is not part of the returned query.
        String sign = MD5Utils.encode(auth + gameid + mobile + tgid + time + SDKModel.getInstance().getSignKey());
        String str = "gameid=" + gameid + "&tgid=" + tgid + "&mobile=" + mobile + "&time=" + time +
                "&sign=" + sign;
        L.e("getSdkData\nstr:" + str);
        // The whole query string is AES-encoded, and only the encoded text is returned to the
        // page.
        String desStr = AESEncrypt.encodeBytes(str.getBytes());
        L.e("desStr:" + desStr);
        return desStr;
    }

    @JavascriptInterface
    public void loginCallBack(final String json) {
        L.e("loginCallback");
        L.e("json：" + json);
        // Bridge methods are invoked on a WebView background thread, so the work that touches
        // callbacks and the activity is moved onto the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SY277Callback callback = SY277SDK.getInstance().getCallback();
                if (callback != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String state = jsonObject.optString("state");
                        // Only the exact state "ok" counts as success. Any other value, including
                        // a missing field (optString gives ""), reports failure with the page's
                        // "msg".
                        if ("ok".equals(state)) {
                            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                            SDKUserInfoBean userInfoBean = SDKUserInfoBean.parse(dataJsonObject);
                            // The username and token go into SY277Model before the game's onLogin
                            // runs. SDKModel receives the raw JSON and SY277SDK.onLogin is
                            // triggered only afterwards.
                            SY277Model.getInstance().setUsername(userInfoBean.getUsername());
                            SY277Model.getInstance().setToken(userInfoBean.getToken());
                            callback.onLogin(true, userInfoBean.getUsername(), userInfoBean.getToken(),
                                    "login success");
                            SDKModel.getInstance().setUserInfo(json);
                            SY277SDK.getInstance().onLogin();
                        } else {
                            String message = jsonObject.optString("msg");
                            callback.onLogin(false, "", "", message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onLogin(false, "", "",
                                "数据解析错误");
                    } catch (Exception e) {
                        callback.onLogin(false, "", "",
                                "未知错误");
                        e.printStackTrace();
                    }
                }
                // This runs whether or not a callback is registered and whatever the outcome, so
                // the page always closes after reporting a login and hands the raw JSON back to
                // the opener.
                Intent intent = new Intent();
                intent.putExtra("callback_data", json);
                mActivity.setResult(H5WebActivity.resultCode_login, intent);
                mActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void loginTestCallBack(final String json) {
        L.e("loginCallback");
        L.e("json：" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SY277Callback callback = SY277SDK.getInstance().getCallback();
                if (callback != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String state = jsonObject.optString("state");
                        if ("ok".equals(state)) {
                            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                            SDKUserInfoBean userInfoBean = SDKUserInfoBean.parse(dataJsonObject);
                            callback.onLogin(true, userInfoBean.getUsername(), userInfoBean.getToken(),
                                    "login success");
                            SDKModel.getInstance().setUserInfo(json);
                            initFloatView(mActivity);
                        } else {
                            String message = jsonObject.optString("msg");
                            callback.onLogin(false, "", "", message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onLogin(false, "", "",
                                "数据解析错误");
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("callback_data", json);
                mActivity.setResult(H5WebActivity.resultCode_login, intent);
                mActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void payCallBack(final String json) {
        L.e("payCallback");
        L.e("json：" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SY277Callback callback = SY277SDK.getInstance().getCallback();
                if (callback != null) {
                    try {

                        JSONObject jsonObject = new JSONObject(json);
                        String message = jsonObject.optString("msg");
                        String state = jsonObject.optString("state");
                        if ("ok".equals(state)) {
                            callback.onPay(true, message);
                        } else if ("cancel".equals(state)) {
                            callback.onPay(false, "pay cancel");
                        } else {
                            callback.onPay(false, message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onPay(false, "数据解析错误");
                    }
                }

            }
        });
    }

    @JavascriptInterface
    public void aliPay(final String json) {
        L.e("aliPay");
        L.e("json：" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SY277Callback callback = SY277SDK.getInstance().getCallback();
                if (callback != null) {
                    try {

                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject data = jsonObject.optJSONObject("data");
                        String message = jsonObject.optString("msg");
                        String state = jsonObject.optString("state");
                        // Success needs both state "ok" and a "data" object. On that path the
                        // activity stays open, because the Alipay result arrives later through
                        // mHandler and handleAlipayResult decides when to finish.
                        if ("ok".equals(state) && data != null) {
                            doAliPay(data);
                        } else if ("cancel".equals(state)) {
                            callback.onPay(false, "pay cancel");
                            exitH5Activity(json, H5WebActivity.resultCode_pay);
                        } else {
                            callback.onPay(false, message);
                            exitH5Activity(json, H5WebActivity.resultCode_pay);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onPay(false, "数据解析错误");
                        exitH5Activity(json, H5WebActivity.resultCode_pay);
                    }
                }

            }
        });
    }


    @JavascriptInterface
    public void wxPay(final String json) {
        L.e("wxPay");
        L.e("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.optJSONObject("data");
                    String state = jsonObject.optString("state");
                    String message = jsonObject.optString("msg");
                    if ("ok".equals(state) && data != null) {
                        // If WeChat is missing, wechatPay only shows a toast and returns, so the
                        // page stays open and no callback is made.
                        wechatPay(data);
                    } else {
                        SY277Callback callback = SY277SDK.getInstance().getCallback();
                        if (callback != null) {
                            callback.onPay(false, message);
                        }
                        exitH5Activity(json, H5WebActivity.resultCode_wechat_pay);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    SY277Callback callback = SY277SDK.getInstance().getCallback();
                    if (callback != null) {
                        callback.onPay(false, "数据解析错误");
                    }
                    exitH5Activity(json, H5WebActivity.resultCode_wechat_pay);
                }

            }
        });
    }

    @JavascriptInterface
    public void exitCallback(final String json) {
        L.e("exitCallback");
        L.e("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page is closed before the JSON is parsed, so the exit result reaches the
                // opener even when the JSON is invalid.
                exitH5Activity(json, H5WebActivity.resultCode_exit);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String state = jsonObject.optString("state");
                    SY277Callback callback = SY277SDK.getInstance().getCallback();
                    if (callback != null) {
                        // The SDK info is cleared and the flag is reset only when a callback
                        // exists and the state is "ok".
                        if ("ok".equals(state)) {
                            SDKModel.getInstance().clearSDKInfo();
                            Constant.IS_TOUTIAOSDK_INITED = false;
                            callback.onExit(true, "exit");
                        } else {
                            callback.onExit(false, "cancel");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void saveSdkUser(final String username, final String password) {
        L.e("saveSdkUser");
        L.e("username：" + username);
        // "1" is the fallback appid when the SDK info has not been loaded yet.
        String appid = "1";
        SDKInfoBean sdkInfoBean = SDKModel.getInstance().getSDKInfo();
        if (sdkInfoBean != null) {
            appid = sdkInfoBean.getAppid();
        }
        // The add time is the current clock in milliseconds, and getSdkUser sorts by it. Only the
        // username is logged, never the password.
        CacheManager.getInstance().cacheUsers(new UserBean(username, password,
                System.currentTimeMillis(), appid));
    }

    @JavascriptInterface
    public void saveSdkUser(final String username, final String password, final String appid) {
        L.e("saveSdkUser");
        L.e("username：" + username);
        L.e("appid：" + appid);
        CacheManager.getInstance().cacheUsers(new UserBean(username, password,
                System.currentTimeMillis(), appid));
    }

    @JavascriptInterface
    public String getSdkUser() {
        // Cached accounts are returned only when the current page's host exactly equals the host
        // of Constant.REQUEST_URL. A different subdomain counts as a different host, and a null
        // pageUrl returns "".
        if (pageUrl == null || !TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(Constant.REQUEST_URL).getHost())) {
            return "";
        }
        String appid = SDKModel.getInstance().getSDKInfo().getAppid();
        return getSdkUser(appid);
    }

    /**
     * This overload applies no host check, so only Java callers can reach it.
     */
    public String getSdkUser(String appid) {
        List<UserBean> userBeanList = CacheManager.getInstance().getCacheUsers();
        // An empty or missing cache gives "", while a cache with no entry for this appid gives
        // "[]". Pages see two different empty forms.
        if (userBeanList == null || userBeanList.size() == 0) {
            return "";
        }
        List<UserBean> newUserBeanList = new ArrayList<>();
        // A non-empty appid keeps only exact matches; an empty or null appid returns every cached
        // account.
        if (!TextUtils.isEmpty(appid)) {
            for (UserBean userBean : userBeanList) {
                if (appid.equals(userBean.getAppId())) {
                    newUserBeanList.add(userBean);
                }
            }
        } else {
            newUserBeanList.addAll(userBeanList);
        }
        // 按添加时间升序排列
        Collections.sort(newUserBeanList, new Comparator<UserBean>() {
            @Override
            public int compare(UserBean bean1, UserBean bean2) {
                // Returns 1, -1 or 0 by comparing instead of subtracting. Collections.sort is
                // stable, so accounts with equal times keep their cache order.
                if (bean1.getAddTime() > bean2.getAddTime()) {
                    return 1;
                }
                return bean1.getAddTime() < bean2.getAddTime() ? -1 : 0;
            }
        });
        return transformSdkUserData(newUserBeanList);
    }

    /**
     * Builds the JSON array by hand; JSONObject.quote adds the quotes and escapes each value. Two
     * users give [{"username":"a","password":"p","appid":"1"},{...}]. A null list yields "".
     */
    private String transformSdkUserData(List<UserBean> userBeanList) {
        StringBuilder ret = new StringBuilder();
        if (userBeanList != null) {
            ret.append("[");
            for (UserBean userBean : userBeanList) {
                ret.append("{");
                ret.append("\"username\":" + JSONObject.quote(userBean.getUsername()) + ",\"password\":" + JSONObject.quote(userBean.getPassword()) + ",\"appid\":" + JSONObject.quote(userBean.getAppId()));
                ret.append("}");
                ret.append(",");
            }
            // The trailing comma is removed only when at least one element was written, so an
            // empty list becomes "[]" rather than "]".
            if (!userBeanList.isEmpty()) {
                ret.deleteCharAt(ret.length() - 1);
            }
            ret.append("]");
        }
        return ret.toString();
    }

    @JavascriptInterface
    public void delSdkUser(String username) {
        CacheManager.getInstance().deleteUser(username);
    }

    @JavascriptInterface
    public void setSdkData(String mobile, String auth) {
        L.e("setSdkData\nmobile:" + mobile);
        SPUtils spUtils = new SPUtils(mActivity, spName);
        // These two values feed getSdkData; only the mobile number is logged.
        spUtils.putString("mobile", mobile);
        spUtils.putString("auth", auth);
    }

    @JavascriptInterface
    public void copyTxt(String str) {
        L.e("copyTxt :" + str);
        // The system service is the android.content ClipboardManager, which extends the older
        // android.text type used here, so the cast holds.
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(str);
        Toast.makeText(mActivity, "复制成功", Toast.LENGTH_LONG).show();
    }


    @JavascriptInterface
    public void autoLogin(String phoneNumber, String auth) {

    }

    @JavascriptInterface
    public void screenShot() {
        L.e("screenShot");
        // Created on first use and kept in the screenshot field, so later calls reuse the same
        // helper.
        if (screenshot == null) {
            screenshot = new GlobalScreenShot(mActivity);
        }
        screenshot.takeScreenshot(mActivity, mActivity.getWindow().getDecorView(), new Runnable() {
            @Override
            public void run() {

            }
        }, true, true);
    }

    @JavascriptInterface
    public void jumpOtherApp(String packageName, String activityName) {
        // 只打开平台配置的应用
        if (!SDKModel.getInstance().getSDKInfo().getAppPackages().contains(packageName)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void closeFloatWindow() {
        // Hiding the float view touches views, so it is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SY277SDK.getInstance().hideGameFloat();
            }
        });
    }

    @JavascriptInterface
    public void goBackGame() {
        if (mActivity != null) {
            // Finishes without setResult. The opener receives whatever result was last set, which
            // is the default canceled result if none was set.
            mActivity.finish();
        }

    }

    @JavascriptInterface
    public void qqOnline(String qq) {
        L.e("qqOnline" + "  qq:" + qq);
        // A package scan first checks that QQ is installed. The intent itself can still fail, and
        // session catches that failure.
        if (isQQAvailable(mActivity)) {
            session(qq);
        } else {
            Toast.makeText(mActivity, "请先安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void qqZone(String zone, String key) {
        // Only the key is used; zone is logged and otherwise ignored.
        L.e("qqZone" + "  zone:" + zone + "----key" + key);
        if (isQQAvailable(mActivity)) {
            joinQQGroup(key);
        } else {
            Toast.makeText(mActivity, "请先安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void telCall(String phone) {
        L.e("telCall" + "  phone:" + phone);
        dial(mActivity, phone);
    }

    @JavascriptInterface
    public void buoyAlipay(final String json) {
        L.e("buoyAlipay");
        L.e("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.optJSONObject("data");
                    String state = jsonObject.optString("state");
                    if ("ok".equals(state) && data != null) {
                        doAliPay(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SY277Callback callback = SY277SDK.getInstance().getCallback();
                    if (callback != null) {
                        callback.onPay(false, "数据解析错误");
                    }
                    exitH5Activity(json, H5WebActivity.resultCode_pay);
                }
            }
        });

    }

    @JavascriptInterface
    public void buoyWxPay(final String json) {
        L.e("buoyWxPay");
        L.e("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.optJSONObject("data");
                    String state = jsonObject.optString("state");
                    if ("ok".equals(state) && data != null) {
                        wechatPay(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void onEventRegister(String uid) {
    }

    @JavascriptInterface
    public void onEventPurchase(double amount) {
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK opens the browser in its own task instead of stacking it on the
        // SDK's activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);

        mActivity.startActivity(intent);
    }

    /**
     * This helper is shared by the payment, exit and logout paths. The opener reads the raw JSON
     * from "callback_data" in its activity result.
     */
    private void exitH5Activity(String json, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("callback_data", json);
        mActivity.setResult(resultCode, intent);
        mActivity.finish();
    }

    @JavascriptInterface
    public void toast(String content) {
        if (null != mActivity) {
            Toast.makeText(mActivity, content, Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "Toast failed , because mActivity is null!");
        }
    }

    @JavascriptInterface
    public void logout() {
        Log.e("LOGOUT", "xxxxLogOut");
        SY277Callback callback = SY277SDK.getInstance().getCallback();
        // The stored username and token are cleared before the game is told, so the game's
        // onUserLogout already sees the model logged out.
        SY277Model.getInstance().setUsername(null);
        SY277Model.getInstance().setToken(null);
        if (callback != null) {
            callback.onUserLogout();
        }
        // Finishes with a literal result code of 1 and an empty "callback_data", not one of
        // H5WebActivity's named codes.
        exitH5Activity("", 1);
    }

    /**
     * 加载外链
     */
    @JavascriptInterface
    public void loadUrl(String url) {
        L.e("---JSInterFace---loadUrl : " + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The application context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.getApplicationContext().startActivity(intent);

    }

    /**
     * 在内置网页中加载链接
     */
    @JavascriptInterface
    public void loadLocalUrl(String url, int isShowHeader) {
        L.e("---JSInterFace---loadUrl : " + url);
        // isShowHeader is passed through unchanged to HomeWebActivity.
        HomeWebActivity.goToWebActivity(mActivity, url, isShowHeader);
    }

    /**
     * 获取设备号
     */
    @JavascriptInterface
    public String getDeviceIdA() {
        return DeviceHelper.getDeviceId();
    }

    /**
     * 是否已安装配置中的任一应用
     */
    @JavascriptInterface
    public int isAppInstall() {
        ArrayList<String> list = SDKModel.getInstance().getSDKInfo().getAppPackages();
        // Returns 1 at the first installed package. An empty list returns 0.
        for (String packageName : list) {
            if (isAppAvailable(mActivity, packageName)) {
                return 1;
            }
        }
        return 0;
    }


    @JavascriptInterface
    public void openApp(String json) {
        // This uses the getApp_package_list accessor, not getAppPackages as isAppInstall and
        // jumpOtherApp do, so the two lists can differ.
        List<String> appPackageList = SDKModel.getInstance().getSDKInfo().getApp_package_list();
        String appName = SDKModel.getInstance().getSDKInfo().getApp_name();
        String appIcon = SDKModel.getInstance().getSDKInfo().getApp_icon();
        String appDownloadUrl = SDKModel.getInstance().getSDKInfo().getApp_url();
        L.e("---JSInterFace---openApp-JSON : " + json);
        boolean toast = true;
        if (appPackageList != null) {

            for (String appPackage : appPackageList) {
                if (isAppAvailable(mActivity, appPackage)) {
                    Log.e("277sy", "installed");
                    // The first installed package in list order receives the page's JSON; later
                    // packages are not tried.
                    AppsUtils.toApp(mActivity, json, appPackage);
                    toast = false;
                    break;
                }
            }
        }

        // This is reached when the list is null or nothing in it is installed. The dialog then
        // offers the app named in the SDK info.
        if (toast) {
            showDownloadApp("您未安装APP，无法正常启动。请先下载安装", appName, appIcon, appDownloadUrl);
        }

    }

    private void showDownloadApp(String tipMessage, String fileName, String icon, String url) {
        // Layout and view IDs are looked up by name through MResource rather than through R
        // constants. The dialog is 320dp wide, wraps its height and is centered.
        final CommonDialog dialog = new CommonDialog(mActivity, LayoutInflater.from(mActivity)
                .inflate(MResource.getResourceId(mActivity, "layout", "yqsdk_dialog_no_app"), null),
                SizeUtils.dp2px(mActivity, 320), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        TextView tvTipsMessage = dialog.findViewById(MResource.getResourceId(mActivity, "id", "tv_tips_message"));
        if (tvTipsMessage != null) {
            tvTipsMessage.setText("         " + tipMessage);
        }
        //取消
        dialog.findViewById(MResource.getResourceId(mActivity, "id", "btnCancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //下载
        dialog.findViewById(MResource.getResourceId(mActivity, "id", "btnDownload")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the download starts, so a second tap on Download
                // cannot start it twice.
                dialog.dismiss();
                Log.e("OPENAPP", fileName + "---" + icon + "---" + url);
                download(fileName, icon, url);
            }
        });
        // With both flags off, neither the back key nor an outside touch closes the dialog, so the
        // user must press Cancel or Download.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }


    @JavascriptInterface
    public void download(String fileName, String icon, String url) {
        // Downloading is left to SY277SDK.fileDownload; this method only reorders the arguments to
        // (url, fileName, icon).
        SY277SDK.getInstance().fileDownload(mActivity, url, fileName, icon);
    }

    /**
     * 是否显示浮球
     */
    @JavascriptInterface
    public int isFloatShow() {
        return SY277SDK.getInstance().isFloatShow();
    }


    /**
     * 注册成功回调
     */
    @JavascriptInterface
    public void registerSuccess() {
        L.d("registerSuccess");
    }

    public void wechatPay(JSONObject jsonObject) {
        // The order of checks matters. WeChat itself must be installed, otherwise a toast is shown
        // and the method returns without a callback or closing. Next the plugin named in the
        // payment data is checked. A null parse result does nothing.
        WechatPay wechatPay = WechatPay.parse(jsonObject);
        if (!isWeixinAvailable(mActivity)) {
            Toast.makeText(mActivity, "您还未安装微信，请先安装微信"
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        if (wechatPay != null) {
            // The plugin passes only when it is installed at or above the required versionCode.
            // Otherwise the download dialog offers the plugin's name, icon and URL from the same
            // payment data.
            if (isAppAvailable(mActivity, wechatPay.getWxPlugInPackageName(), wechatPay.getWxPlugInVersionCode())) {
                Sy277WeChatMethod
                        .getMethod()
                        .startPay(mActivity, wechatPay.getWxPlugInPackageName(), wechatPay.getOut_trade_no(), wechatPay.getWx_url());
            } else {
                showDownloadApp("检测您未安装最新版微信支付安全插件，请先下载！", wechatPay.getWx_plug_name(), wechatPay.getWx_plug_icon(), wechatPay.getWx_plug_url());
            }
        }

    }

    public boolean isWeixinAvailable(Context context) {
        return isAppAvailable(context, "com.tencent.mm");
    }

    public boolean isQQAvailable(Context context) {
        return isAppAvailable(context, "com.tencent.mobileqq");
    }

    public boolean isAppAvailable(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // The whole installed-package list is fetched and scanned on every call. From Android 11
        // it contains only packages visible to this app under its manifest queries.
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo packageInfo = pinfo.get(i);
                String pn = packageInfo.packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAppAvailable(Context context, String packageName, int targetVersionCode) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo packageInfo = pinfo.get(i);
                String pn = packageInfo.packageName;
                int versionCode = packageInfo.versionCode;
                if (pn.equals(packageName)) {
                    Log.e(TAG, "packageName = " + packageName);
                    Log.i(TAG, "本地包versionCode = " + versionCode);
                    Log.i(TAG, "线上包versionCode = " + targetVersionCode);
                    // Returns true only when the installed versionCode is at least the target. A
                    // target of 5 with version 4 installed gives false, which leads wechatPay to
                    // the download prompt.
                    return targetVersionCode <= versionCode;
                }
            }
        }
        return false;
    }

    public void initFloatView(Activity activity) {
        L.e("initFloatView start");
        if (!SDKModel.getInstance().getSDKInfo().is_show_buoy()) {
            return;
        }
        SDKInfoBean sdkInfoBean = SDKModel.getInstance().getSDKInfo();
        if (sdkInfoBean == null) {
            return;
        }
        L.e("initFloatView end");
    }

    /**
     * Lazily created by screenShot and reused afterwards.
     */
    GlobalScreenShot screenshot;

    public void doAliPay(JSONObject jsonObject) {
        try {
            // A failure while showing the dialog is printed, and payment continues without it.
            if (loadingAlertDialog != null) {
                loadingAlertDialog.show("正在跳转支付宝...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AliPayBean aliPayBean = AliPayBean.parse(jsonObject);
        // "v1" uses pay and "v2" uses payV2, and both post their result to mHandler. Any other
        // version starts nothing, and the loading dialog stays up until dismiss() is called.
        if ("v1".equals(aliPayBean.getVersion())) {
            AliPayInstance.getInstance(mActivity).pay(aliPayBean.getPay_str(), mHandler);
        } else if ("v2".equals(aliPayBean.getVersion())) {
            AliPayInstance.getInstance(mActivity).payV2(aliPayBean.getPay_str(), mHandler);
        }
    }

    private void handleAlipayResult(Message msg) {
        TreeMap<String, String> map;
        // Both Alipay result flags are handled the same way; other message codes are ignored after
        // the dialog has been closed.
        switch (msg.what) {
            case AliPayInstance.SDK_PAY_FLAG_V1:
            case AliPayInstance.SDK_PAY_FLAG_V2:
                String resultStatus = "";
                // The result may arrive as a String or as a Map. Any other type leaves
                // resultStatus at "", which falls through to the failure branch.
                if (msg.obj instanceof String) {
                    Result resultObj = new Result((String) msg.obj);
                    resultStatus = resultObj.resultStatus;

                } else if (msg.obj instanceof Map) {
                    Result resultObj = new Result((Map) msg.obj);
                    resultStatus = resultObj.resultStatus;
                }

                // 判断resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    map = new TreeMap<>();
                    map.put("state", "1");
                    map.put("msg", "支付成功");
                    map.put("data", "");
                    // The TreeMap orders keys alphabetically, so map2Json yields
                    // {"data":"","msg":"支付成功","state":"1"}. This is the payload the opener
                    // receives.
                    String json = map2Json(map);
                    SY277Callback callback = SY277SDK.getInstance().getCallback();
                    if (callback != null) {
                        callback.onPay(true, "支付成功");
                        // The page closes with resultCode_pay only when a callback is registered;
                        // otherwise it stays open.
                        doCallback(json, H5WebActivity.resultCode_pay);
                    }

                } else if (TextUtils.equals(resultStatus, "8000")) {
                    // This branch only shows a toast. The game gets no callback and the page stays
                    // open.
                    Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT)
                            .show();
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    map = new TreeMap<>();
                    map.put("state", "1099");
                    map.put("msg", "取消支付");
                    map.put("data", "");
                    String json = map2Json(map);
                    SY277Callback callback = SY277SDK.getInstance().getCallback();
                    if (callback != null) {
                        // A cancel notifies the game with "pay cancel" but does not close the
                        // page, so the user can retry.
                        callback.onPay(false, "pay cancel");
                    }

                } else {

                    map = new TreeMap<>();
                    map.put("state", "-1");
                    map.put("msg", "支付失败");
                    map.put("data", "");
                    String json = map2Json(map);

                    SY277Callback callback = SY277SDK.getInstance().getCallback();
                    if (callback != null) {
                        // The raw status is appended to the message. An unrecognized msg.obj type
                        // gives "支付失败\nresultStatus=" with nothing after the equals sign.
                        callback.onPay(false, "支付失败\nresultStatus=" + resultStatus);
                    }

                }

                break;

            default:
                break;
        }
    }


    /**
     * Writes each entry as "key":"value", and then replaces the trailing comma with the closing
     * brace.
     */
    private String map2Json(Map<String, String> map) {
        String json = "";
        json += "{";
        for (String key : map.keySet()) {
            String value = map.get(key);
            json += "\"" + key + "\":\"" + value + "\",";
        }
        json = json.substring(0, json.length() - 1);

        json += "}";
        return json;
    }

    private void doCallback(String json, int payWay) {
        // The second argument is used directly as the activity's result code.
        exitH5Activity(json, payWay);
    }

    /**
     * 客服好友聊天
     */
    private void session(String qq) {
        try {
            // Builds a mqqwpa URI with the given number as uin. If no app can handle it, the
            // exception is caught and a toast is shown.
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void joinQQGroup(String key) {
        Intent intent = new Intent();
        // The key is appended to a query that is already URL-encoded, inside the mqqopensdkapi
        // URI, so the key itself should need no encoding.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void call(Context context, String phoneNumber) {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }

    public void dial(Context context, String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
        // permission; the user must still press call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }


    /**
     * Lets the hosting activity close the loading dialog itself. Any exception from dismissing is
     * printed and swallowed.
     */
    public void dismiss() {
        try {
            if (loadingAlertDialog != null) {
                loadingAlertDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
