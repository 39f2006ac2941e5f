/*
 * Keeps saved accounts as one JSON array string under the key SDK_USERS, in an ACache rooted at
 * the app's files directory, and also hands out a shared directory on external storage. Each
 * account method does a full read-modify-write: it loads the whole list, edits it in memory and
 * writes the whole list back. These methods are synchronized on the single instance, so two edits
 * cannot interleave. Account access needs SY277SDK's sdkActivity to be set, because the cache
 * directory comes from its getFilesDir().
 */
package com.sy277.sdk.model;

import android.os.Environment;
import android.text.TextUtils;

import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.db.UserBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地账号缓存，存放在本应用的私有目录下；外部存储的平台共享目录只放平台的数据（如 PLATFORM_APP_TGID）
 */
public class CacheManager {
    private static final String CACHE_DIR_NAME = "sy277";
    private static final String KEY_USERS = "SDK_USERS";

    private static volatile CacheManager instance;

    private CacheManager() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that see it non-null without taking the lock.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 平台各游戏共享的缓存目录，不存在则创建
     */
    public File getDataCacheFileDir() {
        // The directory is returned even if mkdirs fails, so a caller can get a path that does not
        // exist.
        File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 账号缓存目录：本应用私有，其它应用读不到
     */
    private File getUsersCacheDir() {
        return new File(SY277SDK.getInstance().sdkActivity.getFilesDir(), CACHE_DIR_NAME);
    }

    /**
     * 保存账号，同名账号会被替换
     */
    public synchronized void cacheUsers(UserBean userBean) {
        // Removing first means a username saved again ends up once, at the end of the list.
        List<UserBean> users = getCacheUsers();
        removeByName(users, userBean.getUsername());
        users.add(userBean);
        saveUsers(users);
    }

    public synchronized List<UserBean> getCacheUsers() {
        List<UserBean> users = new ArrayList<>();
        String data = ACache.get(getUsersCacheDir()).getAsString(KEY_USERS);
        // With no stored data (null or an empty string) the result is an empty list that can still
        // be modified.
        if (TextUtils.isEmpty(data)) {
            return users;
        }
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                users.add(new UserBean(o.optString("username"), o.optString("password"),
                        o.optLong("addTime"), o.optString("appId")));
            }
        } catch (JSONException e) {
            // On malformed JSON, the entries parsed before the error are still returned.
            e.printStackTrace();
        }
        return users;
    }

    public synchronized void deleteUser(String username) {
        List<UserBean> users = getCacheUsers();
        removeByName(users, username);
        saveUsers(users);
    }

    private void removeByName(List<UserBean> users, String username) {
        // Walks backward so that removing index i doesn't shift the entries still to be checked,
        // and every match is removed, not just the first.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(users.get(i).getUsername(), username)) {
                users.remove(i);
            }
        }
    }

    private void saveUsers(List<UserBean> users) {
        JSONArray array = new JSONArray();
        try {
            for (UserBean user : users) {
                JSONObject o = new JSONObject();
                o.put("username", user.getUsername());
                o.put("password", user.getPassword());
                o.put("addTime", user.getAddTime());
                o.put("appId", user.getAppId());
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ACache.get(getUsersCacheDir()).put(KEY_USERS, array.toString());
    }
}
