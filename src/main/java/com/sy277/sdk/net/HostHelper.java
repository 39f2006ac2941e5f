package com.sy277.sdk.net;

import com.sy277.sdk.api.Constant;
import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.ThreadUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 域名轮询：当前 REQUEST_URL 能访问就用它，否则依次试 https 与 http 的备用域名
 */
public class HostHelper {

    public interface HostCallBack {
        void onResult();
    }

    /**
     * With 5 s connect and read limits, one dead host can cost about 10 s, and the worst case adds
     * that up over every candidate.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    public void startTurn(final HostCallBack callBack) {
        ThreadUtils.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                turn();
                callBack.onResult();
            }
        });
    }

    private void turn() {
        if (isAnswered(Constant.REQUEST_URL)) {
            return;
        }
        for (String domain : Constant.HTTPS_URLS) {
            if (keep("https://sdk." + domain + "/", domain)) {
                return;
            }
        }
        for (String domain : Constant.HTTP_URLS) {
            if (keep("http://sdk." + domain + "/", domain)) {
                return;
            }
        }
        L.e("HostHelper : 没有可用的域名");
    }

    private boolean keep(String url, String domain) {
        if (isAnswered(url)) {
            Constant.REQUEST_URL = url;
            Constant.REQUEST_DOMAIN = domain;
            return true;
        }
        return false;
    }

    /**
     * 有 HTTP 回应即为可用
     */
    private boolean isAnswered(String url) {
        try {
            // Any response counts, even an error status; only an exception such as a timeout or a
            // DNS failure rejects the URL. Closing the response frees the connection.
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            response.close();
            return true;
        } catch (Exception e) {
            L.e("HostHelper : " + url + " " + e.getMessage());
            return false;
        }
    }
}
