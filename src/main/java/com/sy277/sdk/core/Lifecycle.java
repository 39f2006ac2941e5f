/*
 * Enforces server-set play-time rules: it counts a user's online seconds, uploads them, and covers
 * the game with non-cancelable dialogs. Host lifecycle hooks store the Application and current
 * Activity; getUserCertification then loads the user's certification level, time cap and
 * restricted hours into SDKModel and starts a Timer task that fires every five seconds. That task,
 * on the Timer thread, adds to SDKModel.onlineTime, shows a certification or exit dialog once
 * maxTime is reached, and every two minutes handles a day change, the restricted-hours dialog and
 * the upload. Dialogs appear only while idCardType is below 2.
 */
package com.sy277.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.callback.StringCallback;
import com.sy277.sdk.encrypt.Base64;
import com.sy277.sdk.encrypt.RSAEncrypt;
import com.sy277.sdk.encrypt.RSAUtil;
import com.sy277.sdk.model.SDKModel;
import com.sy277.sdk.model.SDKUserInfoBean;
import com.sy277.sdk.net.OkHttpHelper;
import com.sy277.sdk.third.ThirdSdkHelper;
import com.sy277.sdk.ui.H5WebActivity;
import com.sy277.sdk.utils.AppsUtils;
import com.sy277.sdk.utils.DeviceHelper;
import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.MResource;
import com.sy277.sdk.utils.PermissionHelper;
import com.sy277.sdk.utils.SdkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits HTTP_KEY and getAESKey from SDKConst for jump2Certification; its mutable fields are
 * touched from the UI thread, the Timer thread and HTTP result callbacks.
 */
public class Lifecycle extends SDKConst implements Fcm {
    /**
     * dialog1 is the time-cap notice for idCardType 1 and dialog2 the restricted-hours notice;
     * both offer only an exit button.
     */
    private Dialog dialog1, dialog2;

    public Application sdkApp;
    /**
     * Set in onActivityCreated; every dialog and runOnUiThread call is made on it, and resume
     * compares against it.
     */
    public Activity sdkActivity;
    /**
     * Start and end hours parsed from between_time, so "22-8" gives 22 and 8; -1 means unset and
     * makes isInRangeTime return false.
     */
    private int hourInDayStart = -1;
    private int hourInDayEnd = -1;
    /**
     * Seconds counted since the last upload; it reaches 120 after 24 five-second ticks and then
     * resets.
     */
    private int smallCount = 0;
    /**
     * Written by onPause and onResume, read by the Timer thread; while true the task counts
     * nothing.
     */
    boolean isPause = false;
    /**
     * Day (yyyyMMdd) whose time is being counted, taken when the object is built and compared
     * every two minutes to spot a day change.
     */
    private String lastDate = formatTime();

    /**
     * Set from open_time_limit == 1; while false the restricted-hours dialog is never shown.
     */
    private boolean isLimitTimeRange=false;

    /**
     * One Timer thread runs task; isTimerStarted guards against scheduling the same TimerTask
     * twice.
     */
    private final Timer timer = new Timer();
    private boolean isTimerStarted = false;

    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // With the app in the background the tick is skipped, so neither onlineTime nor
            // smallCount grows.
            if (isPause) return;

            // Checked before this tick is added, so with maxTime 3600 the dialog comes on the tick
            // after onlineTime reaches 3600; later ticks call it again, but the show methods
            // return while their dialog is showing.
            if (SDKModel.getInstance().onlineTime >= SDKModel.getInstance().maxTime) {
                showCertificationDialog();
            }

            smallCount += 5;
            SDKModel.getInstance().onlineTime += 5;

            // onTimeUpdate is invoked on the Timer thread, not the UI thread.
            if (mGameTimeCallback != null)
                mGameTimeCallback.onTimeUpdate(SDKModel.getInstance().onlineTime);

            if (smallCount >= 2 * 60) {
                //2分钟上传一次
                smallCount = 0;
                String nowData = formatTime();
                // On a new day the counter restarts at 120, the window just finished, instead of
                // carrying on the previous day's total; lastDate then moves to the new day.
                if (lastDate != null && !lastDate.equals(nowData)) {
                    SDKModel.getInstance().onlineTime = 2 * 60;
                    lastDate = nowData;
                }

                // Restricted hours apply only to users below level 2: inside the range dialog2 is
                // shown, outside it a showing dialog2 is dismissed, so the block lifts by itself
                // once the hours pass.
                if (isLimitTimeRange && SDKModel.getInstance().idCardType < 2) {
                    //在指定时间段内
                    if (isInRangeTime() && sdkActivity != null) {
                        sdkActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog2();
                            }
                        });
                    } else if (sdkActivity != null) {
                        //不在指定时间段内
                        sdkActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog2 != null && dialog2.isShowing()) {
                                    dialog2.dismiss();
                                }
                            }
                        });
                    }
                }

                // Uploads every two minutes whether or not a dialog is up, sending the total after
                // any day reset.
                updateUserGameTime(SDKModel.getInstance().onlineTime);
            }
        }
    };

    /**
     * Null is ignored, leaving sdkApp as it was.
     */
    public void onApplicationCreated(Application app) {
        if (app != null) {
            sdkApp = app;
            ThirdSdkHelper.onAppCreated(app);
        }
    }

    public void onTerminate() {

    }

    private void requestPermissions(Activity activity) {
        if (activity != null) {
            new PermissionHelper().requestPermissions(activity);
        }
    }

    /**
     * Remembers the activity used for dialogs, then asks for permissions and initialises device,
     * third-party and cloud helpers in that order; a null activity does nothing.
     */
    public void onActivityCreated(Activity activity) {
        if (activity != null) {
            sdkActivity = activity;
            requestPermissions(sdkActivity);

            SdkUtils.readApkComment(activity);

            DeviceHelper.init();
            ThirdSdkHelper.onActivityCreated(sdkActivity);
            CloudSdkHelper.init(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        isPause = false;
    }

    /**
     * Pauses counting only when the whole app has gone to the background, so moving between the
     * app's own activities keeps the clock running; onResume clears the flag.
     */
    @Override
    public void onPause(Activity activity) {
        if (AppsUtils.isAppBackground(activity.getApplicationContext())) {
            L.e("SDK : app 后台");
            isPause = true;
        }
    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onLogin() {

    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Needs a logged-in user and returns without a request when there is no user info. A good
     * reply fills SDKModel, starts the timer and shows or dismisses dialogs; resume runs it again
     * after the certification page.
     */
    public void getUserCertification() {
        SDKUserInfoBean info = SDKModel.getInstance().getUserInfo();
        if (info == null) return;

        String username = info.getUsername();
        String token = info.getToken();
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", username);
        map.put("token", token);
        map.put("gameid", SDKModel.getInstance().gameID);
        OkHttpHelper.getInstance().doPost(Constant.GET_USER_CERTIFICATION, map, new StringCallback() {
            @Override
            public void onResult(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String state = object.optString("state");
                        if ("ok".equals(state)) {
                            JSONObject dataObj = object.optJSONObject("data");
                            if (dataObj != null) {
                                JSONObject infoObj = dataObj.optJSONObject("info");
                                int onlineTime = 0;
                                if (infoObj != null) {
                                    onlineTime = infoObj.optInt("online_duration", 0);
                                }

                                // Missing fields default to 0, and between_time falls back to
                                // "22-8".
                                int maxTime = dataObj.optInt("max_time", 0);
                                int id = dataObj.optInt("is_check_idcard", 0);

                                int openLimitTime = dataObj.optInt("open_time_limit", 0);
                                isLimitTimeRange = openLimitTime == 1;
                                String betweenTime = dataObj.optString("between_time", "22-8");
                                // Hours are parsed before setIdInfo, which receives them.
                                getRangeTime(betweenTime);

                                // The listener hears the level before setIdInfo updates SDKModel.
                                if (mGameTimeCallback != null)
                                    mGameTimeCallback.onUserIdCardType(id);

                                String description = dataObj.optString("description", "");
                                String description2 = dataObj.optString("description_2", "");
                                SDKModel.getInstance().setIdInfo(id, maxTime, onlineTime, description, description2, hourInDayStart, hourInDayEnd);
                                // Starts the five-second task on the first good reply only; later
                                // calls just refresh the data.
                                initTimeDown();

                                // Level 2 or above clears all three dialogs; the show methods and
                                // timer branches also skip such users.
                                if (id >= 2) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    if (dialog1 != null && dialog1.isShowing()) {
                                        dialog1.dismiss();
                                    }

                                    if (dialog2 != null && dialog2.isShowing()) {
                                        dialog2.dismiss();
                                    }
                                }

                                // Shows the restricted-hours notice at once instead of waiting for
                                // the next two-minute check.
                                if (isLimitTimeRange && id < 2) {
                                    //在指定时间段内
                                    if (isInRangeTime() && sdkActivity != null) {
                                        sdkActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog2();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Hours are read in Asia/Shanghai time and the range wraps past midnight: with 22 and 8, hour
     * 23 or 7 is inside and hour 9 is not.
     */
    private boolean isInRangeTime() {
        if (hourInDayEnd < 0) return false;
        if (hourInDayStart < 0) return false;

        //获取北京时区
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        //设置时区
        TimeZone.setDefault(tz);

        // The setDefault call above changes the zone for the whole process, so formatTime also
        // dates days in Asia/Shanghai time afterwards.
        Date dt = new Date();
        Calendar ca = Calendar.getInstance(tz, Locale.CHINA);
        ca.setTime(dt);

        //24小时制
        int nowH = ca.get(Calendar.HOUR_OF_DAY);
        return nowH >= hourInDayStart || nowH < hourInDayEnd;
    }

    /**
     * Splits on "-" into start and end hours; text with no dash changes nothing, and a parse error
     * is printed and swallowed, leaving both fields as they were or, for "22-", only the start
     * updated.
     */
    private void getRangeTime(String time) {
        try {
        if(TextUtils.isEmpty(time))return;
        if(time.contains("-")){
            String[] ts=time.split("-");
            hourInDayStart=Integer.parseInt(ts[0]);
            hourInDayEnd=Integer.parseInt(ts[1]);
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the running total as online_duration with the user's credentials and passes whether
     * state is "ok" to onSend; user info must be present, as it is read without a check.
     */
    public void updateUserGameTime(int onlineTime) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", SDKModel.getInstance().getUserInfo().getUsername());
        map.put("token", SDKModel.getInstance().getUserInfo().getToken());
        map.put("gameid", SDKModel.getInstance().gameID);
        map.put("online_duration", onlineTime + "");

        OkHttpHelper.getInstance().doPost(Constant.UPDATE_USER_GAME_ONLINE, map, new StringCallback() {
            @Override
            public void onResult(String result) {
                // An empty reply or bad JSON skips onSend entirely.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String state = object.optString("state");

                        if (mGameTimeCallback != null)
                            mGameTimeCallback.onSend("ok".equals(state));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * data is the credential map run through encryptData with HTTP_KEY, then Base64; access_token
     * is the AES key RSA-encrypted with the public key, then Base64. Both go into the
     * certification page URL opened in H5WebActivity; any failure is printed and nothing opens.
     */
    public void jump2Certification() {
        SDKUserInfoBean info = SDKModel.getInstance().getUserInfo();
        if (info == null) return;

        String username = info.getUsername();
        String token = info.getToken();
        TreeMap<String, String> mapSign = new TreeMap<>();
        mapSign.put("token", token);
        mapSign.put("username", username);
        mapSign.put("gameid", SDKModel.getInstance().gameID);

        try {
            String data = OkHttpHelper.getInstance().encryptData(mapSign, HTTP_KEY);
            data = new String(Base64.encodeBase64(data.getBytes()));

            // getAESKey makes the key once per instance, so every call sends the same key.
            String access_token = RSAUtil.encryptByPublic(getAESKey(), RSAEncrypt.pub);
            access_token = new String(Base64.encodeBase64(access_token.getBytes()));

            String url = Constant.REQUEST_URL + Constant.CERTIFICATION_PAGE + "?data=" + data + "&access_token=" + access_token;

            H5WebActivity.goToWebActivity(sdkActivity, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats in the default zone, which isInRangeTime sets to Asia/Shanghai.
     */
    private String formatTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * Called on the Timer thread, so the dialog is built via runOnUiThread; level 1 gets the
     * exit-only notice, any other level below 2 gets the notice with a certification button.
     */
    private void showCertificationDialog() {
        if (SDKModel.getInstance().idCardType >= 2) return;

        if (sdkActivity != null) {
            sdkActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SDKModel.getInstance().idCardType == 1) {
                        showDialog1();
                    } else {
                        showDialog0();
                    }
                }
            });
        }

    }

    /**
     * Set when the certification button is pressed, so the next resume of the same activity asks
     * the server again.
     */
    private boolean hasJumpedToCertification = false;

    /**
     * Meant for the host's onResume: coming back from the certification page refreshes the level,
     * which dismisses the dialogs once it reaches 2.
     */
    public void resume(Activity activity) {
        if (hasJumpedToCertification && activity == sdkActivity) {
            getUserCertification();
            hasJumpedToCertification = false;
        }
    }

    /**
     * Time-cap notice for levels below 2 other than 1; it offers certification as well as exit.
     */
    private Dialog dialog = null;

    private void showDialog0() {
        if (SDKModel.getInstance().idCardType >= 2) return;

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        dialog = new Dialog(sdkActivity);
        int layoutId = MResource.getResourceId(sdkActivity, "layout", "yqsdk_certification0");
        dialog.setContentView(layoutId);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        TextView tvContent = dialog.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvContent"));
        String des = SDKModel.getInstance().description;
        // Text after the first "。" is coloured: for "ab。cd" arr[0] is "ab", so the span runs from
        // index 3 to the end and covers "cd".
        if (des.contains("。")) {
            String[] arr = des.split("。");
            if (arr.length == 2 && TextUtils.isEmpty(arr[1])) {
                tvContent.setText(des);
            } else {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FE4066"));
                SpannableString ss = new SpannableString(des);
                ss.setSpan(fcs, arr[0].length() + 1, des.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tvContent.setText(ss);
            }
        } else {
            tvContent.setText(des);
        }

        TextView tvExit = dialog.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvExit"));
        TextView tvCertification = dialog.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvCertification"));
        // The dialog stays up; the flag lets resume re-check when the user returns from the web
        // page.
        tvCertification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasJumpedToCertification = true;
                jump2Certification();
            }
        });
        // Exit finishes the activity and then ends the whole process.
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sdkActivity.finish();
                System.exit(0);
            }
        });

        // The back key and outside taps cannot close it; only exit, or a level of 2 from
        // getUserCertification, removes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Built like showDialog0 but without a certification button, so exit is the only way out for
     * the user.
     */
    private void showDialog1() {
        if (SDKModel.getInstance().idCardType >= 2) return;

        if (dialog1 != null && dialog1.isShowing()) {
            return;
        }

        dialog1 = new Dialog(sdkActivity);
        int layoutId = MResource.getResourceId(sdkActivity, "layout", "yqsdk_certification1");
        dialog1.setContentView(layoutId);
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        TextView tvContent = dialog1.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvContent"));
        String des = SDKModel.getInstance().description;
        if (des.contains("。")) {
            String[] arr = des.split("。");
            if (arr.length == 2 && TextUtils.isEmpty(arr[1])) {
                tvContent.setText(des);
            } else {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FE4066"));
                SpannableString ss = new SpannableString(des);
                ss.setSpan(fcs, arr[0].length() + 1, des.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tvContent.setText(ss);
            }
        } else {
            tvContent.setText(des);
        }

        TextView tvExit = dialog1.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvExit"));
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                sdkActivity.finish();
                System.exit(0);
            }
        });

        dialog1.setCancelable(false);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();
    }

    /**
     * Restricted-hours notice: reuses dialog1's layout but shows description2 without colouring,
     * and the Timer task dismisses it when the hours end.
     */
    private void showDialog2() {
        Log.e("277sy", "showDialog2()");

        if (SDKModel.getInstance().idCardType >= 2) return;

        if (dialog2 != null && dialog2.isShowing()) {
            return;
        }

        dialog2 = new Dialog(sdkActivity);
        int layoutId = MResource.getResourceId(sdkActivity, "layout", "yqsdk_certification1");
        dialog2.setContentView(layoutId);
        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        TextView tvContent = dialog2.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvContent"));
        String des = SDKModel.getInstance().description2;
        tvContent.setText(des);

        TextView tvExit = dialog2.findViewById(MResource.getResourceId(sdkActivity, "id", "yqTvExit"));
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.dismiss();
                sdkActivity.finish();
                System.exit(0);
            }
        });

        dialog2.setCancelable(false);
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();

        Log.e("277sy", "showDialog2() - show()");
    }

    private void initTimeDown() {
        // a TimerTask can only be scheduled once
        if (isTimerStarted) return;
        isTimerStarted = true;
        // No delay and a 5000 ms period, so the first tick runs at once.
        timer.schedule(task, 0, 5 * 1000);
    }

    /**
     * Single listener; null registrations are ignored, so once set it cannot be cleared through
     * registerGameTimeCallback.
     */
    private SY277GameTimeCallback mGameTimeCallback = null;

    public void registerGameTimeCallback(SY277GameTimeCallback callback) {
        if (callback != null)
            mGameTimeCallback = callback;
    }
}
