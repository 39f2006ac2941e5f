/*
 * Builds the SDK's platform calls on top of the callback and keys it inherits. initSDKApi posts
 * the app, game, channel and device ids. On a "state":"ok" reply it stores that reply as the SDK
 * info and sets the init flag, which login, pay and goToTrialPage need before they act. Login and
 * pay do not call the server; they open H5WebActivity with a URL whose access_token is the AES key
 * wrapped with RSA, and pay also carries the signed, encrypted order as data. reFreshGameData
 * posts role data without telling the game the outcome.
 */
package com.sy277.sdk.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.callback.StringCallback;
import com.sy277.sdk.encrypt.Base64;
import com.sy277.sdk.encrypt.RSAEncrypt;
import com.sy277.sdk.encrypt.RSAUtil;
import com.sy277.sdk.model.GameDataParams;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.model.SDKUserInfoBean;
import com.sy277.sdk.net.OkHttpHelper;
import com.sy277.sdk.ui.H5WebActivity;
import com.sy277.sdk.utils.DeviceHelper;
import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.ThreadUtils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与平台服务器交互：初始化、登录、支付、角色数据上报、试玩页、下载
 */
public class HttpCore extends Lifecycle {

    /**
     * 初始化接口，成功后保存 SDK 信息并回调 onInit
     */
    public void initSDKApi() {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("appid", SDKModel.getInstance().appID);
        map.put("gameid", SDKModel.getInstance().gameID);
        map.put("tgid", SDKModel.getInstance().channel);
        map.put("device_id", DeviceHelper.getDeviceId());
        OkHttpHelper.getInstance().doPost(Constant.INIT, map, new StringCallback() {
            @Override
            public void onResult(String result) {
                // These defaults describe a failed request, so a null or empty result keeps ok
                // false and the network-failure message.
                boolean ok = false;
                String msg = "网络请求失败";
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // msg comes from any reply that parses, successful or not, so the game
                        // also receives the server's message when it refuses.
                        msg = object.optString("msg");
                        if ("ok".equals(object.optString("state"))) {
                            // The raw reply is stored as SDK info before the flag is set, so
                            // checkInit sees both once ok is true.
                            SDKModel.getInstance().setSDKInfo(result);
                            SDKModel.getInstance().setIsInit(true);
                            ok = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = "数据解析错误";
                    }
                }
                // Copied into finals for the Runnable, which runs later on the UI thread.
                final boolean isSuccess = ok;
                final String message = msg;
                L.e("init : " + isSuccess + " " + msg);
                // With no registered callback the result goes nowhere.
                if (getCallback() != null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().onInit(isSuccess, message);
                        }
                    });
                }
            }
        });
    }

    /**
     * SDK 信息是否已加载
     */
    public boolean checkInit() {
        // Login, pay and the trial page all require both the flag and the parsed info.
        return SDKModel.getInstance().isInit() && SDKModel.getInstance().getSDKInfo() != null;
    }

    /**
     * 云游戏客户端传来的 Base64 文本，解出 "uid=..&token=.."
     */
    public String decode(String str) {
        try {
            // Decodes with the platform's DEFAULT flags; bad input returns "" instead of throwing.
            return new String(android.util.Base64.decode(str, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            L.e("decode error :" + e.getMessage());
            return "";
        }
    }

    /**
     * 打开登录页
     */
    public void login(Activity activity) {
        if (!checkInit()) {
            L.e("SDK还未初始化");
            return;
        }
        try {
            // The AES key is RSA-encrypted, which already yields Base64 text, and then that text
            // is Base64-encoded once more.
            String access_token = RSAUtil.encryptByPublic(getAESKey(), RSAEncrypt.pub);
            access_token = new String(Base64.encodeBase64(access_token.getBytes()));
            // The & shows that login_url is expected to carry a query already.
            String url = SDKModel.getInstance().getSDKInfo().getLogin_url() + "&access_token=" + access_token;
            // Cloud-client parameters, when any were received, are appended as they are.
            if (!TextUtils.isEmpty(CloudSdkHelper._receivedCloudMsg)) {
                url = url + "&" + CloudSdkHelper._receivedCloudMsg;
            }
            L.e("login_url:" + url);
            // The page type is 2 here, 1 for pay and 3 for the trial page.
            H5WebActivity.goToWebActivity(activity, url, 2);
        } catch (Exception e) {
            e.printStackTrace();
            L.e("login error :" + e.getMessage());
        }
    }

    /**
     * 打开支付页
     *
     * @param order 游戏的订单参数
     */
    public void pay(Activity activity, TreeMap<String, String> order) {
        if (!checkInit()) {
            L.e("SDK还未初始化");
            return;
        }
        SDKUserInfoBean sdkUserInfoBean = SDKModel.getInstance().getUserInfo();
        // Pay needs a logged-in user because the signed order carries that user's username and
        // token.
        if (sdkUserInfoBean == null) {
            L.e("您还未登录！");
            return;
        }
        // Works on a copy, so the added fields never change the caller's map. For example, the
        // signed keys become amount, cp_order_id, gameid, goods_name, token, username.
        TreeMap<String, String> mapSign = new TreeMap<>(order);
        mapSign.put("username", sdkUserInfoBean.getUsername());
        mapSign.put("token", sdkUserInfoBean.getToken());
        mapSign.put("gameid", SDKModel.getInstance().getSDKInfo().getGameid());
        try {
            // Signed with HTTP_KEY and AES-encrypted, then Base64-encoded once more.
            String data = OkHttpHelper.getInstance().encryptData(mapSign, HTTP_KEY);
            data = new String(Base64.encodeBase64(data.getBytes()));
            String access_token = RSAUtil.encryptByPublic(getAESKey(), RSAEncrypt.pub);
            access_token = new String(Base64.encodeBase64(access_token.getBytes()));
            // pay_url is joined with ?, unlike login_url, which is joined with &.
            String url = SDKModel.getInstance().getSDKInfo().getPay_url() + "?data=" + data + "&access_token=" + access_token;
            L.e("pay_url:" + url);
            H5WebActivity.goToWebActivity(activity, url, 1);
        } catch (Exception e) {
            e.printStackTrace();
            L.e("pay error :" + e.getMessage());
        }
    }

    /**
     * 上报角色数据
     */
    public void reFreshGameData(GameDataParams params) {
        // Invalid params are dropped with no request and no callback.
        if (!params.checkGameData()) {
            return;
        }
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", params.getUsername());
        map.put("token", params.getToken());
        // Numbers are sent as decimal strings; for example, serverid 1 becomes "1".
        map.put("serverid", params.getServerid() + "");
        map.put("servername", params.getServername());
        map.put("role_id", params.getRole_id());
        map.put("role_name", params.getRole_name());
        map.put("game_level", params.getGame_level() + "");
        map.put("op", params.getOp() + "");
        // gameID is the one stored in SDKModel, not a value from the init reply.
        map.put("gameid", SDKModel.getInstance().gameID);
        OkHttpHelper.getInstance().doPost(Constant.REFRESH_GAME_DATA, map, new StringCallback() {
            @Override
            public void onResult(String result) {
                L.e("reFreshGameData : " + result);
            }
        });
    }

    /**
     * 试玩浮标：打开试玩页
     */
    public void goToTrialPage(Activity activity) {
        if (!checkInit()) {
            L.e("SDK还未初始化");
            return;
        }
        // The trial URL is opened as it is, without an access_token.
        String url = SDKModel.getInstance().getSDKInfo().getTrialUrl();
        L.e("trial_url:" + url);
        H5WebActivity.goToWebActivity(activity, url, 3);
    }

    /**
     * 交给系统 DownloadManager 下载
     */
    public void fileDownload(Activity activity, String url, String fileName, String icon) {
        L.e("fileDownload : " + fileName + " " + url);
        // enqueue returns at once; the notification shows progress and stays visible after
        // completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
}
