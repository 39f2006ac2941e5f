/*
 * Sends every API call as an encrypted form POST through one shared OkHttpClient with 10-second
 * connect and read timeouts. doPost gets the AES key from SY277SDK, wraps it with RSA as
 * access_token, signs and encrypts the fields through encryptData, and enqueues the request. The
 * callback receives the body on a 2xx response. It receives null on any other status, on a network
 * failure, or when building the request fails.
 */
package com.sy277.sdk.net;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.callback.StringCallback;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.encrypt.AESEncrypt;
import com.sy277.sdk.encrypt.Base64;
import com.sy277.sdk.encrypt.MD5Utils;
import com.sy277.sdk.encrypt.RSAEncrypt;
import com.sy277.sdk.encrypt.RSAUtil;
import com.sy277.sdk.utils.L;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpHelper {
    private static final OkHttpHelper instance = new OkHttpHelper();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private OkHttpHelper() {
    }

    public static OkHttpHelper getInstance() {
        return instance;
    }

    /**
     * POST 到 Constant.REQUEST_URL + path，表单字段 data 与 access_token，
     * 返回内容交给 callback（请求失败时为 null）
     */
    public void doPost(String path, TreeMap<String, String> map, final StringCallback callback) {
        Request request;
        try {
            // 先取 AES 密钥（同时交给 AESEncrypt）
            String access_token = RSAUtil.encryptByPublic(SY277SDK.getInstance().getAESKey(), RSAEncrypt.pub);
            // The RSA output is already Base64 and gets encoded again, so the form field is doubly
            // encoded.
            access_token = new String(Base64.encodeBase64(access_token.getBytes()));
            String data = encryptData(map, SY277SDK.getInstance().HTTP_KEY);
            data = new String(Base64.encodeBase64(data.getBytes()));

            FormBody body = new FormBody.Builder()
                    .add("data", data)
                    .add("access_token", access_token)
                    .build();
            request = new Request.Builder().url(Constant.REQUEST_URL + path).post(body).build();
        } catch (Exception e) {
            e.printStackTrace();
            L.e("doPost error :" + e.getMessage());
            // When building the request fails, the callback runs synchronously on the caller's
            // thread, not on an OkHttp thread.
            callback.onResult(null);
            return;
        }
        L.e("doPost : " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e("doPost " + call.request().url() + " error :" + e.getMessage());
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status gives null, the same as a transport failure, so callers cannot
                // tell the two apart.
                String result = response.isSuccessful() ? response.body().string() : null;
                response.close();
                L.e("doPost result :" + result);
                // Runs on an OkHttp worker thread, so callers that touch the UI must post to the
                // main thread, as initSDKApi does.
                callback.onResult(result);
            }
        });
    }

    /**
     * 按 key 排序的 k=v&... 加上 sign=MD5(k=v&... + key)，再用 AESEncrypt 加密
     */
    public String encryptData(TreeMap<String, String> map, String key) {
        // Example: {a=1, b=2} with key K gives "a=1&b=2&sign=" + MD5("a=1&b=2K"), and then the
        // whole string is encrypted.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        String str = sb.toString();
        String sign = MD5Utils.encode(str + key);
        str = str + "&sign=" + sign;
        // A null from AESEncrypt makes the caller's next getBytes throw, which doPost catches and
        // turns into callback.onResult(null).
        return AESEncrypt.encodeBytes(str.getBytes());
    }
}
