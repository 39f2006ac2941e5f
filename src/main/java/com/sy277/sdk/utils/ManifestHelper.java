/*
 * Reads the host package's manifest through PackageManager: string meta-data at activity or
 * application level, and the declared activities, providers, receivers and services, each logged
 * and returned as a list. A private helper fetches PackageInfo with the flag matching each
 * component type. The meta-data readers catch any failure and return an empty string. The context
 * given to the constructor serves every call, and the activity-level lookup needs it to be an
 * Activity.
 */
package com.sy277.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ManifestHelper {

    private static final String TAG = ManifestHelper.class.getSimpleName();
    private Context mContext ;

    public ManifestHelper(Context context) {
        this.mContext = context;
    }

    /**
     * 从当前活动中获取元数据
     */
    public String getMetaDataFromActivityManifest(String metaKey) {
        ActivityInfo info;
        String msg = "";

        try {
            // For a context that is not an Activity the cast throws; that is caught like any other
            // failure and the empty default is returned.
            info = mContext.getPackageManager()
                    .getActivityInfo(((Activity) mContext).getComponentName(),
                            PackageManager.GET_META_DATA);
            // If the activity declares no meta-data, metaData is null and the resulting exception
            // is caught, giving an empty string; a bundle without the key gives null from
            // getString instead.
            msg = info.metaData.getString(metaKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 从当前Application中获取元数据
     */
    public String getMetaDataFromApplicationManifest(String metaKey) {
        ApplicationInfo info;
        String msg = "";

        try {
            info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Same outcomes as the activity version: no application meta-data gives an empty
            // string, an absent key gives null.
            msg = info.metaData.getString(metaKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    private PackageInfo getManifestPackageInfo(int flag) {
        // The flag chooses which component arrays PackageManager fills in; null is returned if the
        // lookup throws.
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public ArrayList<ActivityInfo> getManifestActivities() {
        ArrayList<ActivityInfo> activityInfoList = new ArrayList<ActivityInfo>();
        PackageInfo packageInfo = getManifestPackageInfo(PackageManager.GET_ACTIVITIES);
        ActivityInfo[] activityInfos = packageInfo.activities;

        // A package that declares no activities yields an empty list rather than null.
        if (activityInfos == null || activityInfos.length == 0) {
            return activityInfoList;
        }

        // Each entry is logged before the whole array is copied into the returned list, so the log
        // and the list follow the same order.
        for (int i = 0; i < activityInfos.length; i++) {
            printActivityInfo(activityInfos[i]);
        }
        activityInfoList.addAll(Arrays.asList(activityInfos));

        return activityInfoList;
    }

    private void printActivityInfo(ActivityInfo activityInfo) {
        if (activityInfo == null) {//将name，configChanges等属性打印出来
            return;
        }
        // Modes and config changes are logged as raw integer values, not as constant names.
        String name = activityInfo.name;
        int configChanges = activityInfo.configChanges;
        int launchMode = activityInfo.launchMode;
        int screenOrientation = activityInfo.screenOrientation;
        int windowSoftInputMode = activityInfo.softInputMode;
        Log.i(TAG, activityInfo.toString());
        StringBuilder sb = new StringBuilder();
        sb.append("activities:\n");
        sb.append("name = " + name + "\n" +
                "configChanges = " + configChanges + "\n" +
                "launchMode = " + launchMode + "\n" +
                "screenOrientation = " + screenOrientation + "\n" +
                "windowSoftInputMode = " + windowSoftInputMode + "\n");

        Log.i(TAG, sb.toString());
    }

    public ArrayList<ProviderInfo> getManifestProviders() {
        ArrayList<ProviderInfo> providerInfoList = new ArrayList<ProviderInfo>();

        PackageInfo packageInfo = getManifestPackageInfo(PackageManager.GET_PROVIDERS);
        ProviderInfo[] providerInfos = packageInfo.providers;

        // No declared providers gives an empty list, not null.
        if (providerInfos == null || providerInfos.length == 0) {
            return providerInfoList;
        }

        for (int i = 0; i < providerInfos.length; i++) {
            Log.i(TAG, "providers:" + i + "=" + providerInfos[i]);
        }
        providerInfoList.addAll(Arrays.asList(providerInfos));

        return providerInfoList;
    }

    public ArrayList<ActivityInfo> getManifestReceivers() {
        ArrayList<ActivityInfo> receiverInfoList = new ArrayList<ActivityInfo>();
        PackageInfo packageInfo = getManifestPackageInfo(PackageManager.GET_RECEIVERS);
        ActivityInfo[] receiverInfos = packageInfo.receivers;

        // Receivers come back as ActivityInfo, the type PackageManager uses for them; none
        // declared gives an empty list.
        if (receiverInfos == null || receiverInfos.length == 0) {
            return receiverInfoList;
        }

        for (int i = 0; i < receiverInfos.length; i++) {
            Log.i(TAG, "receivers:" + i + "=" + receiverInfos[i]);
        }
        receiverInfoList.addAll(Arrays.asList(receiverInfos));

        return receiverInfoList;
    }

    public ArrayList<ServiceInfo> getManifestServices() {
        ArrayList<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>();
        PackageInfo packageInfo = getManifestPackageInfo(PackageManager.GET_SERVICES);
        ServiceInfo[] serviceInfos = packageInfo.services;

        // No declared services gives an empty list, not null.
        if (serviceInfos == null || serviceInfos.length == 0) {
            return serviceInfoList;
        }

        for (int i = 0; i < serviceInfos.length; i++) {
            Log.i(TAG, "services:" + i + "=" + serviceInfos[i]);
        }
        serviceInfoList.addAll(Arrays.asList(serviceInfos));

        return serviceInfoList;
    }

}
