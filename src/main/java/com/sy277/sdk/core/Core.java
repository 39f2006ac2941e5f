/*
 * Initialises the SDK once two independent conditions hold. It shows the in-game float buttons
 * after login and opens the user center and exit pages as web activities. init checks its
 * arguments, stores them in the SDKModel singleton and sets initReady, while HostHelper's callback
 * sets isDomainInit. Whichever of the two finishes second calls initSDKApi, so their order does
 * not matter. The float views are added over the activity's decor view and kept in fields, so each
 * is created once and afterwards only shown or hidden.
 */
package com.sy277.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.encrypt.Base64;
import com.sy277.sdk.encrypt.RSAEncrypt;
import com.sy277.sdk.encrypt.RSAUtil;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.model.SDKUserInfoBean;
import com.sy277.sdk.net.HostHelper;
import com.sy277.sdk.net.OkHttpHelper;
import com.sy277.sdk.ui.ExitWebActivity;
import com.sy277.sdk.ui.H5WebActivity;
import com.sy277.sdk.ui.Yq277FloatView;
import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.NetworkUtils;
import com.sy277.sdk.utils.SdkUtils;
import com.sy277.sdk.utils.ThreadUtils;

import java.util.TreeMap;

import org.json.JSONObject;

public class Core extends HttpCore {

    /**
     * Both flags must be true before initSDKApi runs; the callback and the end of init each check
     * the other's flag.
     */
    private boolean initReady = false;
    private boolean isDomainInit;

    /**
     * 域名获取
     **/
    private final HostHelper.HostCallBack hostCallBack = new HostHelper.HostCallBack() {
        @Override
        public void onResult() {
            // Set first so that a later init sees it and starts the API itself; if init has
            // already finished, the API call is started here on the IO thread.
            Core.this.isDomainInit = true;
            if (Core.this.initReady) {
                ThreadUtils.runOnIOThread(new Runnable() {
                    @Override
                    public void run() {
                        Core.this.initSDKApi();
                    }
                });
            }
        }
    };

    /**
     * 初始化sdk
     *
     * @param activity 用起那一个activity启动，请用mainactivity
     * @param game_id  游戏id
     * @param secret   平台给予的密钥
     */
    public void init(Activity activity, final String app_id, final String game_id, final String secret) {
        // The host lookup starts before any argument check, so its callback can still fire after
        // init returns early; initReady then stays false and initSDKApi is not called.
        new HostHelper().startTurn(hostCallBack);
        // Each invalid argument reports onInit(false, ...) on the UI thread and returns before any
        // SDKModel field is written; with no callback set, the failure goes unreported.
        if (activity == null) {
            if (getCallback() != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().onInit(false, "参数错误：参数不能为null");
                    }
                });
            }
            return;
        } else {
            // Stored before the string checks, so a later failed check still leaves this activity
            // set.
            sdkActivity = activity;
            //apk掃描
            SdkUtils.readApkComment(sdkActivity);
        }
        if (TextUtils.isEmpty(app_id)) {
            if (getCallback() != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().onInit(false, "参数错误：参数不能为null");
                    }
                });
            }
            return;
        }
        if (TextUtils.isEmpty(game_id)) {
            if (getCallback() != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().onInit(false, "参数错误：参数不能为null");
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(secret)) {
            if (getCallback() != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().onInit(false, "参数错误：参数不能为null");
                    }
                });
            }
            return;
        }

        // These values are written only after every check has passed; the secret serves both as
        // appKey and, through setSignKey, as the sign key.
        SDKModel.getInstance().appID = app_id;
        SDKModel.getInstance().gameID = game_id;
        SDKModel.getInstance().appKey = secret;
        SDKModel.getInstance().setSignKey(secret);
        // Marks init as done; if the host callback already ran, initSDKApi is called here on the
        // current thread, otherwise the callback calls it on the IO thread.
        this.initReady = true;
        if (this.isDomainInit) {
            L.d(Constant.REQUEST_URL);
            L.d(Constant.REQUEST_DOMAIN);
            initSDKApi();
        }
    }

    /**
     * Each view is created on first use and reused after that; null until the first show call.
     */
    private Yq277FloatView mGameFloatView = null;
    private Yq277FloatView mTrialFloatView = null;

    /**
     * 显示游戏内的悬浮按钮
     */
    public void showGameFloat() {
        // A new view is built only when this field is null and Yq277FloatView's static flag is not
        // set; later calls only make the existing view visible again.
        if (mGameFloatView == null && !Yq277FloatView.isAddGameFloat) {
            mGameFloatView = new Yq277FloatView(sdkActivity, null, true);
            if (sdkActivity != null) {
                View dv = sdkActivity.getWindow().getDecorView();
                if (dv != null) {
                    // The overlay is attached only when the decor view is a FrameLayout, and it is
                    // sized to fill it.
                    if (dv instanceof FrameLayout) {
                        final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                        ((FrameLayout) dv).addView(mGameFloatView, flp);

                        mGameFloatView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SY277SDK.getInstance().goToUserCenter(sdkActivity);
                            }
                        });
                    }
                }
            }
        }
        if (mGameFloatView != null) {
            mGameFloatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示游戏内的试玩悬浮按钮
     */
    private void showTrialFloat() {
        // Follows the same pattern as showGameFloat, but has no visibility step at the end, and
        // clicks open the trial page.
        if (mTrialFloatView == null && !Yq277FloatView.isAddTrialFloat) {
            mTrialFloatView = new Yq277FloatView(sdkActivity, null, false);
            if (sdkActivity != null) {
                View dv = sdkActivity.getWindow().getDecorView();
                if (dv != null) {
                    if (dv instanceof FrameLayout) {
                        final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                        ((FrameLayout) dv).addView(mTrialFloatView, flp);
                        mTrialFloatView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SY277SDK.getInstance().goToTrialPage(sdkActivity);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 关闭游戏内悬浮按钮显示
     */
    public void hideGameFloat() {
        // GONE keeps the view in the hierarchy but takes no layout space; showGameFloat makes it
        // visible again.
        if (mGameFloatView != null) {
            mGameFloatView.setVisibility(View.GONE);
        }
    }

    /**
     * 进入用户中心主页
     */
    public void goToUserCenter(Context context) {
        // Needs both a finished init and a logged-in user; if either is missing, it returns
        // without opening anything.
        if (!checkInit()) {
            L.e("SDK还未初始化");
            return;
        }
        SDKUserInfoBean sdkUserInfoBean = SDKModel.getInstance().getUserInfo();
        if (sdkUserInfoBean == null) {
            L.e("您还未登录！");
            return;
        }
        String token = sdkUserInfoBean.getToken();
        String username = sdkUserInfoBean.getUsername();
        String gameid = SDKModel.getInstance().getSDKInfo().getGameid();
        // Seconds since the epoch; for example, 1700000000123 ms becomes "1700000000".
        long time = System.currentTimeMillis() / 1000;
        String stime = time + "";

        // TreeMap keeps the keys sorted (gameid, time, token, username), so both the JSON and
        // encryptData receive them in that order.
        TreeMap<String, String> mapSign = new TreeMap<>();
        mapSign.put("token", token);
        mapSign.put("time", stime);
        mapSign.put("username", username);

        mapSign.put("gameid", gameid);
        try {
            JSONObject jsonObject = new JSONObject(mapSign);
            String json = jsonObject.toString();
            L.e("json-->" + json);

            // data is the encrypted map, Base64-encoded; access_token is the getAESKey value
            // encrypted with RSAEncrypt.pub and Base64-encoded as well, so both go into the query
            // string.
            String data = OkHttpHelper.getInstance().encryptData(mapSign, "YOUR_SIGN_KEY");
            data = new String(Base64.encodeBase64(data.getBytes()));
            String access_token = RSAUtil.encryptByPublic(getAESKey(), RSAEncrypt.pub);
            access_token = new String(Base64.encodeBase64(access_token.getBytes()));
            String url = Constant.REQUEST_URL + SDKModel.getInstance().getSDKInfo().getBuoy_url() + "?data=" + data + "&access_token=" + access_token;
            L.e("usercenter_url:" + url);
            H5WebActivity.goToWebActivity(context, url, 0);
        } catch (Exception e) {
            e.printStackTrace();
            L.e("floatButton error :" + e.getMessage());
        }
    }

    @Override
    public void onLogin() {
        // Login clears the pause flag and shows the game float. It adds the trial float when
        // isTrial is 1 and the trial URL is non-empty, then calls getUserCertification.
        isPause = false;
        this.showGameFloat();

        //显示试玩浮标
        if (SDKModel.getInstance().getSDKInfo().getIsTrial() == 1 &&
                !TextUtils.isEmpty(SDKModel.getInstance().getSDKInfo().getTrialUrl())) {
            this.showTrialFloat();
        }


        //激活实名认证
        getUserCertification();


    }

    //悬浮按钮显示并记录是否显示
    public int isFloatShow() {
        // Returns 1 when the game float exists and is visible, and 2 otherwise, including before
        // it is created.
        if (mGameFloatView != null && mGameFloatView.getVisibility() == View.VISIBLE) {
            return 1;
        } else {
            return 2;
        }
    }

    //显示关闭界面
    public void exit(Activity activity, int orientation) {
        // Without a network, the activity is finished and the process is killed before the init
        // check runs.
        if (!NetworkUtils.isAvailable(activity)) {
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        if (!checkInit()) {
            L.e("SDK还未初始化");
            return;
        }
        // The close page gets gameid and channel as query parameters; for example, gameid 12 and
        // channel 3 give close_url?gameid=12&tgid=3.
        String tgid = SDKModel.getInstance().channel;
        String gameid = SDKModel.getInstance().gameID;
        String url = SDKModel.getInstance().getSDKInfo().getClose_url() + "?gameid=" + gameid + "&tgid=" + tgid;
        L.e("exit_url:" + url);
        ExitWebActivity.goToWebActivity(activity, url, orientation);
    }
}
