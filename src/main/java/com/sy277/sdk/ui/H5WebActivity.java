/*
 * Hosts the SDK's web pages (account centre, payment, login, read-only float page and exit prompt)
 * in a WebView inside one activity. The launcher methods pack a URL and a page type into the
 * intent. onCreate reads them, configures the WebView and starts the first load. A WebViewClient
 * routes payment-app and other non-http links out to external apps or the cloud-game helper. A
 * WebChromeClient drives the loading dialog and a 5-second timeout Runnable that shows the error
 * page. Back, help and close controls report a cancelled result to the SDK callback for login, pay
 * and exit pages before the activity finishes.
 */
package com.sy277.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.core.CloudSdkHelper;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.pay.wechat.Sy277WeChatMethod;
import com.sy277.sdk.ui.expand.ExpandableLayoutListView;
import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.MResource;
import com.sy277.sdk.utils.NetworkUtils;
import com.sy277.sdk.utils.SizeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The activity needs its own layout resource, looked up by name through MResource, so every view
 * id here must exist in that layout or findViewById returns null.
 */
public class H5WebActivity extends BaseSdkActivity implements View.OnClickListener {
    /**
     * Holds the live instance from onCreate until onDestroy, where it is reset to null. Code that
     * runs outside the activity, such as the app-installed check for the weixin: scheme, reads
     * this field.
     */
    public static Activity activity;
    public static final int requestCode = 0x9001;

    /**
     * Opens a page of type 0 (account centre) by delegating to the Activity overload with type 0.
     */
    public static void goToWebActivity(Activity mActivity, String url) {
        goToWebActivity(mActivity, url, 0);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK because the context may not be an Activity, and Android requires
     * that flag to start an activity from a non-activity context.
     */
    public static void goToWebActivity(Context mContext, String url, int type) {
        Intent intent = new Intent(mContext, H5WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void goToWebActivity(Activity mActivity, String url, int type) {
        Intent intent = new Intent(mActivity, H5WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        mActivity.startActivity(intent);
    }

    /**
     * kefuInfo is passed on to the adapter of the expandable help list in setListView.
     */
    public static void goToWebActivity(Activity mActivity, String url, int type, String kefuInfo) {
        Intent intent = new Intent(mActivity, H5WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.putExtra("kefuInfo", kefuInfo);
        mActivity.startActivity(intent);
    }

    /**
     * Only this overload sets the orientation extra. onCreate reads it, defaulting to 0, and uses
     * it only for exit pages (type -1): 0 locks landscape, anything else locks portrait.
     */
    public static void goToWebActivity(Activity mActivity, String url, int orientation, int type, String kefuInfo) {
        Intent intent = new Intent(mActivity, H5WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.putExtra("orientation", orientation);
        intent.putExtra("kefuInfo", kefuInfo);
        mActivity.startActivity(intent);
    }


    // 要加载的网址
    private String url;
    // 页面的显示类型
    /**
     * type = 0: 账号中心 TYPE: ACCOUNT
     * type = 1：支付页面 TYPE: PAY
     * type = 2：登录页面 TYPE: LOGIN
     * type = 3：只读页面，TYPE: FLOAT
     * type = -1: 退出页面 TYPE: EXIT
     */
    private int type = 0;
    /**
     * Derived from type in onCreate. The switch in onKeyDown and onClick depends on it, so a type
     * outside -1..3 leaves it null.
     */
    private TYPE pageType;

    private static final String AlipayH5Field = "alipay.com";

    private static final String TAG = "TAG_H5WebActivity";

    /**
     * These result codes are public constants for callers; the only result set in this class is
     * 201, from the close control.
     */
    public static final int resultCode_login = 0x9002;
    public static final int resultCode_pay = 0x9003;
    public static final int resultCode_wechat_pay = 0x9004;
    public static final int resultCode_exit = 0x9005;

    /**
     * Created in webViewSetting and registered on the WebView under the name it reports. The same
     * name is used in destroyWebView to remove it, and onPause and onActivityResult call into it.
     */
    JavaScriptinterface javaScriptInterface;
    private FrameLayout flErrorPage;
    private FrameLayout rootLayout;
    private WebView webView;
    private ImageView ivNoNetwork;
    private TextView idTvTitle;
    private ImageView idIvQuestion;
    private FrameLayout layoutWebTitle;
    private LoadingAlertDialog progressDialog;

    /**
     * 0：横屏  1：竖屏
     */
    private int orientation;
    private LinearLayout rootView;
    private ExpandableLayoutListView expandableLayoutListView;
    private String kefuInfo;
    private View flTitle1, flTitle2;
    private ImageView ivBack;
    private View llClosePage;
    private TextView tvTitle2;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MResource.getResourceId(this, "layout", "yqsdk_load_new_page_activity"));

        // The static reference is published before any WebView callbacks can run, so the payment
        // branch in shouldOverrideUrlLoading can rely on it.
        activity = this;

        type = getIntent().getIntExtra("type", 0);

        orientation = getIntent().getIntExtra("orientation", 0);
        initViews();
        flTitle1.setVisibility(View.GONE);
        flTitle2.setVisibility(View.VISIBLE);

        // Only -1, 0, 1, 2 and 3 are mapped. Any other value keeps type but leaves pageType null.
        switch (type) {
            case 3:
                pageType = TYPE.FLOAT;
                break;
            case 2:
                pageType = TYPE.LOGIN;
                break;
            case 1:
                pageType = TYPE.PAY;
                break;
            case 0:
                pageType = TYPE.ACCOUNT;
                break;
            case -1:
                pageType = TYPE.EXIT;
                break;
        }

        // Exit pages get a transparent root and a fixed orientation taken from the launcher extra.
        // Every other type gets a white background and keeps the current orientation.
        if (type == -1) {
            // 根布局背景透明
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            if (orientation == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // 竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // 根布局背景白色
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        url = getIntent().getStringExtra("url");
        L.e("H5WebActivity url = " + url);

        // url must be read before this call, because webViewSetting loads it immediately.
        webViewSetting();

        // On payment pages the help icon is replaced with a close icon. onClick then treats a tap
        // on it as a cancel when a callback is registered.
        if (type == 1) {
            idIvQuestion.setImageResource(MResource.getResourceId(this, "drawable", "yqsdk_gray_close"));
        }

        // 当前平台tag标识
        SDKModel.getInstance().getSdkPlatformTag();
        // Server-side switches arrive as strings. Only the exact value "0" hides a control, so
        // null or any other value keeps the help icon shown.
        String is_show_banner = SDKModel.getInstance().getSDKInfo().getIs_show_banner();
        String is_show_help = SDKModel.getInstance().getSDKInfo().getIs_show_help();
        if ("0".equals(is_show_help)) {
            idIvQuestion.setVisibility(View.GONE);
        } else {
            idIvQuestion.setVisibility(View.VISIBLE);
        }

        // A banner flag of "0" hides both title bars, overriding the flTitle2 visibility set
        // earlier in onCreate.
        if ("0".equals(is_show_banner)) {
            flTitle1.setVisibility(View.GONE);
            flTitle2.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the content box for the current screen orientation and appends the orientation to the
     * URL. Dialog-style types (1, -1, 2, 3) get a bar and a centred box inset by 72dp. Other types
     * get the second title bar, full-screen layout and portrait lock.
     */
    private void setWebViewParam() {
        if (type == 1 || type == -1 || type == 2 || type == 3) {
            flTitle1.setVisibility(View.VISIBLE);
            flTitle2.setVisibility(View.GONE);
        } else {
            tvTitle2.setText(getIntent().getStringExtra("title"));
            flTitle1.setVisibility(View.GONE);
            flTitle2.setVisibility(View.VISIBLE);
        }

        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        String orientation = "0";
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(-1, -1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        // In landscape, on a 1920x1080 screen with 72dp equal to 216px, the height is
        // 1080-216=864. Type 1 gets width 1920-216=1704, and the other dialog types get width
        // 1080-216=864, which gives a square box.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "0";
            if (type == 1 || type == -1 || type == 2 || type == 3) {
                rootParams.height = SizeUtils.getScreenHeight(this) - SizeUtils.dp2px(this, 72);
                if (this.type == 1) {
                    rootParams.width = SizeUtils.getScreenWidth(this) - SizeUtils.dp2px(this, 72);
                } else {
                    rootParams.width = SizeUtils.getScreenHeight(this) - SizeUtils.dp2px(this, 72);
                }
            }
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "1";
            if (type == 1 || type == -1 || type == 2 || type == 3) {
                if (this.type == 1) {
                    // In portrait, on a 1080x1920 screen, type 1 gets a height of 1920*3/4=1440.
                    // The other dialog types get 1080-216=864, and all of them get a width of 864.
                    rootParams.height = SizeUtils.getScreenHeight(this) * 3 / 4;
                } else {
                    rootParams.height = SizeUtils.getScreenWidth(this) - SizeUtils.dp2px(this, 72);
                }
                rootParams.width = SizeUtils.getScreenWidth(this) - SizeUtils.dp2px(this, 72);
            }
        }

        rootParams.gravity = Gravity.CENTER;
        rootView.setLayoutParams(rootParams);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Exit pages wrap the WebView's height to its content instead of filling the box, so a
        // short prompt is not stretched.
        if (this.type == -1) {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        webView.setLayoutParams(params);
        flErrorPage.setLayoutParams(params);

        // Payment URLs take the orientation as a query parameter, for example "&orientation=0".
        // The other dialog types take it as a path segment, for example "/orientation/0".
        // onConfigurationChanged later rewrites the single digit that follows either form.
        if (type == 1 || type == -1 || type == 2 || type == 3) {
            if (this.type == 1) {
                url = getIntent().getStringExtra("url") + "&orientation=" + orientation;
            } else {
                url = getIntent().getStringExtra("url") + "/orientation/" + orientation;
            }
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            url = getIntent().getStringExtra("url");
        }
        L.e("H5WebActivity url = " + url);
    }

    /**
     * Looks up every view by resource name and wires the click handlers. onCreate calls this
     * before touching any of these fields.
     */
    private void initViews() {

        progressDialog = new LoadingAlertDialog(this);

        webView = this.findViewById(MResource.getResourceId(this, "id", "cy_wv_load_page"));
        rootLayout = findViewById(MResource.getResourceId(this, "id", "yqsdk_frame"));
        idTvTitle = findViewById(MResource.getResourceId(this, "id", "id_tv_title"));
        idIvQuestion = findViewById(MResource.getResourceId(this, "id", "id_iv_question"));
        layoutWebTitle = findViewById(MResource.getResourceId(this, "id", "layout_web_title"));
        ivNoNetwork = findViewById(MResource.getResourceId(this, "id", "iv_no_network"));
        flErrorPage = findViewById(MResource.getResourceId(this, "id", "fl_error_page"));
        rootView = findViewById(MResource.getResourceId(this, "id", "rootView"));
        expandableLayoutListView = findViewById(MResource.getResourceId(this, "id", "layout_listview"));

        flTitle1 = findViewById(MResource.getResourceId(this, "id", "fl_title_1"));
        flTitle2 = findViewById(MResource.getResourceId(this, "id", "fl_title_2"));
        ivBack = findViewById(MResource.getResourceId(this, "id", "iv_back"));
        llClosePage = findViewById(MResource.getResourceId(this, "id", "ll_close_page"));
        tvTitle2 = findViewById(MResource.getResourceId(this, "id", "tv_title_2"));

        setListView();
        idIvQuestion.setOnClickListener(this);
        ivNoNetwork.setOnClickListener(this);
        // The back control first steps back through WebView history and finishes only when there
        // is no page to return to.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        llClosePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 201 marks that the user closed the page with the close control.
                setResult(201);
                finish();
            }
        });
    }

    public void setListView() {
        kefuInfo = getIntent().getStringExtra("kefuInfo");
        RowAdapter rowAdapter = new RowAdapter(this, kefuInfo);
        expandableLayoutListView.setAdapter(rowAdapter);
    }

    /**
     * Reloads the current page with its orientation digit replaced to match the new configuration.
     * currentUrl is set only in shouldOverrideUrlLoading, so before the first intercepted
     * navigation it is empty and nothing is reloaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (TextUtils.isEmpty(currentUrl)) {
            return;
        }

        // A URL without the word is simply reloaded unchanged.
        int index = currentUrl.lastIndexOf("orientation");
        if (index == -1) {
            webView.loadUrl(currentUrl);
            return;
        }
        // "orientation" is 11 characters long, so index+12 keeps the word plus one separator ('='
        // or '/'), and index+13 skips exactly one character, the old digit. For example,
        // ".../orientation/1/x" becomes ".../orientation/" + digit + "/x". This assumes at least
        // one character follows the separator.
        String s_per = currentUrl.substring(0, index + 12);
        String s_aft = currentUrl.substring(index + 13, currentUrl.length());

        // Any orientation other than landscape falls back to "1".
        String orientation = "1";
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "0";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "1";
        }
        String newUrl = s_per + orientation + s_aft;
        webView.loadUrl(newUrl);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        }
    }

    public void loading(int resid) {
        this.loading(this.getResources().getString(resid));
    }

    /**
     * Nothing is shown once the activity is finishing. The message is updated even when the dialog
     * is already visible, so repeated calls only change its text.
     */
    public void loading(String message) {
        if (this.isFinishing())
            return;
        progressDialog.setMessage(message);
        if (progressDialog.isShowing())
            return;
        progressDialog.show();
    }

    public void loading() {
        loading("正在加载中...");
    }

    /**
     * Called from callbacks that can fire after the dialog is gone. The null check and the catch
     * let it run any number of times, including from onDestroy.
     */
    public void loadingComplete() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the clients, enables JavaScript and DOM and database storage, starts loading url,
     * checks the network, then registers the JavaScript bridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @android.webkit.JavascriptInterface
    private void webViewSetting() {
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new GameWebChromeClient());
        webView.setWebViewClient(new cyWebViewClient());
        webView.setDownloadListener(new cyWebViewDownLoadListener());

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        //开启DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启DataBase存储API 功能
        webView.getSettings().setDatabaseEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 关闭安全浏览检查
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        // Loading starts before the network check, so the offline dialog and the error page appear
        // over a load that is already running.
        webView.loadUrl(url);

        checkNetWorkConnected();

        javaScriptInterface = new JavaScriptinterface(H5WebActivity.this);
        webView.addJavascriptInterface(javaScriptInterface, javaScriptInterface.getInterface());
    }

    // 检查手机网络是否连接
    private void checkNetWorkConnected() {
        // When offline, this opens a dialog that can jump to wireless settings and shows the error
        // page behind it. It does nothing when a connection exists.
        if (!NetworkUtils.isConnected(this)) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前无网络连接")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NetworkUtils.openWirelessSettings(H5WebActivity.this);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
            flErrorPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the input method manager to hide the soft keyboard using the focused view's window
     * token each time the page resumes. A bare View stands in when nothing has focus.
     */
    @Override
    protected void onResume() {
        super.onResume();

        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * With a callback registered, back reports cancel for login, pay and exit pages and then falls
     * through to the default back handling. Without a callback, back walks WebView history first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            SY277Callback callback = SY277SDK.getInstance().getCallback();
            if (callback != null) {

                // Account and float pages report nothing on back; the activity is simply closed by
                // the default handling.
                switch (pageType) {
                    case ACCOUNT:
                        break;
                    case FLOAT:
                        break;
                    case EXIT:
                        callback.onExit(false, "cancel");
                        break;
                    case LOGIN:
                        callback.onLogin(false, "", "", "cancel");
                        break;
                    case PAY:
                        callback.onPay(false, "cancel");
                        break;
                }

            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        // Returning the super result lets the default back behaviour finish the activity whenever
        // the code above did not consume the key.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The WebView is torn down before the dialog is dismissed and the static reference is cleared,
     * so no page callback runs against a finished activity.
     */
    @Override
    protected void onDestroy() {
        destroyWebView();
        loadingComplete();
        activity = null;
        super.onDestroy();
    }

    /**
     * The bridge's UI is dismissed only on a temporary pause. When the activity is finishing,
     * cleanup is left to onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (javaScriptInterface != null && !this.isFinishing()) {
            javaScriptInterface.dismiss();
        }
    }

    private boolean isDestroyWebView = false;

    /**
     * Blanks the page and history, removes the bridge, detaches the view from its parent and then
     * destroys it. Detaching comes before destroy so the layout no longer holds a destroyed view.
     */
    private void destroyWebView() {
        if (webView != null) {
            isDestroyWebView = true;
            // 清空页面内容
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // 清除历史记录
            webView.clearHistory();
            webView.removeJavascriptInterface(javaScriptInterface.getInterface());
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Handles the help icon and the no-network image; the back and close controls have their own
     * listeners.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getResourceId(this, "id", "id_iv_question")) {

            // With a callback registered, the help icon acts as close: it reports cancel for
            // login, pay and exit pages, then finishes.
            SY277Callback callback = SY277SDK.getInstance().getCallback();
            if (callback != null) {

                switch (pageType) {
                    case ACCOUNT:
                        break;
                    case FLOAT:

                        break;
                    case EXIT:

                        callback.onExit(false, "cancel");
                        break;
                    case LOGIN:

                        callback.onLogin(false, "", "", "cancel");
                        break;
                    case PAY:

                        callback.onPay(false, "cancel");
                        break;
                }
                finish();
                return;
            }

            // Without a callback, each tap toggles between the help list and the web page.
            isShow = !isShow;
            setLayout();
        } else if (v.getId() == MResource.getResourceId(this, "id", "iv_no_network")) {
            // 检查网络并重新加载页面
            checkNetWorkConnected();
            if (webView != null) {
                webView.reload();
            }
        }
    }

    private boolean isShow = false;

    /**
     * When isShow is true, the error page is hidden and the help list appears. When it is false,
     * the list is hidden and the no-network handler is triggered, which re-checks the network and
     * reloads the page.
     */
    private void setLayout() {
        if (isShow) {
            flErrorPage.setVisibility(View.GONE);
            expandableLayoutListView.setVisibility(View.VISIBLE);
            idIvQuestion.setImageResource(MResource.getResourceId(this, "drawable", "yqsdk_gray_close"));
        } else {
            ivNoNetwork.performClick();
            expandableLayoutListView.setVisibility(View.GONE);
            idIvQuestion.setImageResource(MResource.getResourceId(this, "drawable", "yqsdk_question"));
        }
    }

    /**
     * 页面的显示类型
     *
     * @return
     */
    public int getType() {
        return type;
    }

    /**
     * 汉字正则
     *
     * @param input
     * @return 全部为汉字返回true 否则返回false
     */
    public boolean isChz(String input) {
        return isMatch("^[\\u4e00-\\u9fa5]+$", input);
    }

    public boolean isMatch(String regex, String input) {
        // Null or empty input returns false before the regex runs. Pattern.matches needs the whole
        // input to match.
        return !TextUtils.isEmpty(input) && Pattern.matches(regex, input);
    }

    /**
     * Only request code 1 on Android 6.0 and later is handled, as the result of the
     * overlay-permission settings screen. The float view is created only if the user has granted
     * that permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        if (requestCode == 0x00000001 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "悬浮窗已禁止使用!如需使用，请在系统设置里打开", Toast.LENGTH_LONG).show();
                return;
            }
            Log.e(TAG, "已经打开悬浮窗权限");
            if (javaScriptInterface != null) {
                javaScriptInterface.initFloatView(H5WebActivity.this);
            }
        }
    }

    /**
     * WebView加载拦截支付跳转
     */
    class cyWebViewClient extends WebViewClient {
        /**
         * Sent as the Referer header when the H5 payment URL below is reloaded inside the WebView.
         */
        String referer = "https://pay.277sy.com";
        // 当浏览器加载该WEB页面 开始的时候
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bridge is told the URL of each page as it starts loading.
            if (javaScriptInterface != null) {
                javaScriptInterface.pageUrl = url;
            }
        }

        // 当浏览器加载该WEB页面 完成的时候
        @Override
        public void onPageFinished(WebView view, String url) {
        }

        // 拦截页面跳转
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The loading dialog is shown for every intercepted URL. Branches that leave the page
            // finish the activity or dismiss the dialog themselves.
            loading();
            // Payment-app scheme links are never loaded in the WebView. In a cloud game they are
            // handed to CloudSdkHelper.pay. Otherwise an external app is started, and if none can
            // handle the link the user is offered an install page.
            if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                if (CloudSdkHelper.isCloudGame) {
                    CloudSdkHelper.pay(url);
                    finish();
                    return true;
                }
                try {
                    H5WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    new AlertDialog.Builder(H5WebActivity.this)
                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                    H5WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                }
                            }).setNegativeButton("取消", null).show();
                }
                // 跳转支付宝不会加载页面，收起加载框
                loadingComplete();
                return true;
            }

            // This payment host needs the Referer header, so the URL is reloaded with extraHeaders
            // and the default navigation is suppressed.
            if (url.contains("https://wx.tenpay.com")) {//微信H5支付url处理
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", referer);
                view.loadUrl(url, extraHeaders);
                return true;
            }

            try {
                if (!url.startsWith("http") && url.contains("://")) {
                    if (url.contains("weixin:")) {
                        if (CloudSdkHelper.isCloudGame) {
                            CloudSdkHelper.pay(url);
                            finish();
                            return true;
                        }
                        // If the app for the weixin: scheme is missing, the SDK callback is told
                        // the payment failed and the activity finishes.
                        boolean weixinAvailable = Sy277WeChatMethod.getMethod().isWeixinAvailable(activity);
                        if (!weixinAvailable) {
                            Toast.makeText(SY277SDK.getInstance().sdkActivity, "微信未安装", Toast.LENGTH_LONG).show();
                            SY277Callback callback = SY277SDK.getInstance().getCallback();
                            if (callback != null) {
                                callback.onPay(false, "微信未安装");
                            }
                            H5WebActivity.this.finish();
                            return false;
                        }
                    }

                    if (CloudSdkHelper.isCloudGame) {
                        CloudSdkHelper.pay(url);
                        finish();
                        return true;
                    }

                    // Other app links are opened through ACTION_VIEW and the page is closed. If no
                    // app can take the link, the catch below returns false and the WebView handles
                    // the URL itself.
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

            // When a payment page moves to a URL containing the AlipayH5Field text, both title
            // bars are hidden and the content box expands to fill the screen.
            if (type == 1 && url.contains(AlipayH5Field)) {
                flTitle1.setVisibility(View.GONE);
                flTitle2.setVisibility(View.GONE);
                FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(-1, -1);
                rootView.setLayoutParams(rootParams);
            }

            flErrorPage.setVisibility(View.GONE);


            // Only navigations that reach this point are stored. onConfigurationChanged reloads
            // from this value.
            currentUrl = url;

            return super.shouldOverrideUrlLoading(view, url);
        }

        // 当浏览器加载WEB页面发生错时
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed load dismisses the loader and shows the error page. Posting connectTimeout
            // repeats that step on the next message loop.
            loadingComplete();

            L.e("onReceivedError , " + errorCode);
            L.e("onReceivedError , " + description);
            L.e("onReceivedError , " + failingUrl);

            flErrorPage.setVisibility(View.VISIBLE);
            mHandler.post(connectTimeout);
        }

        /**
         * Notify the host application that an SSL error occurred while loading a resource.
         * @param view    The WebView that is initiating the callback.
         * @param handler An SslErrorHandler object that will handle the user's response.
         * @param error   The SSL error object.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            L.e("onReceivedSslError");
            handler.cancel();
        }

        @Override
        public void onLoadResource(WebView view, String s) {
            super.onLoadResource(view, s);
        }
    }

    /**
     * 处理加载进度和页面标题
     */
    class GameWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each progress update below 100 queues another copy of connectTimeout 5000 ms later.
            // If loading stalls, the last copy shows the error page.
            if (newProgress < 100) {

                loading();

                if (webView != null) {
                    // 加载超时处理
                    mHandler.postDelayed(connectTimeout, 5000);
                }
            }
            // removeCallbacks drops every queued copy of connectTimeout. When offline,
            // connectTimeout is posted instead, and it runs after the error page is hidden below,
            // so the error page ends up visible.
            if (newProgress == 100) {
                // 加载完毕
                mHandler.removeCallbacks(connectTimeout);

                if (webView != null && NetworkUtils.isConnected(H5WebActivity.this)) {
                    webView.setVisibility(View.VISIBLE);
                } else {
                    mHandler.post(connectTimeout);
                }

                loadingComplete();
                flErrorPage.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);

            if (idTvTitle != null) {
                // Titles that contain "http" are skipped so that a URL is never shown as the
                // title; the previous title is kept.
                if (title != null && !title.contains("http") && !title.contains("https")) {
                    idTvTitle.setText(title);
                }
            }
        }
    }

    /**
     * webview请求超时对象. 是一个Runnable
     */
    private Handler mHandler = new Handler();

    /**
     * Runs on the main thread through mHandler. It hides the loader and shows the error page, but
     * only while the WebView still exists.
     */
    private Runnable connectTimeout = new Runnable() {

        public void run() {
            // 加载超时后隐藏加载框并显示错误页
            loadingComplete();

            if (webView != null && flErrorPage != null)
                flErrorPage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Starts empty so onConfigurationChanged can tell that no navigation has been recorded yet.
     */
    private String currentUrl = "";

    private class cyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {

            // Downloads are not saved inside the WebView. The URL is handed to whatever app
            // handles ACTION_VIEW for it.
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(intent);
        }
    }

    /**
     * One constant per page type; onCreate maps type 1 to PAY, -1 to EXIT, 2 to LOGIN, 0 to
     * ACCOUNT and 3 to FLOAT.
     */
    enum TYPE {
        //支付
        PAY,
        //退出
        EXIT,
        //登录
        LOGIN,
        //个人中心
        ACCOUNT,
        //只读页面
        FLOAT
    }

}
