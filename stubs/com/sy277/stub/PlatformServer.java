/*
 * 本文件是 sy277 平台服务器的替身（stand-in for the sy277 platform server），不是平台的代码。
 * JDK HttpServer，只监听 127.0.0.1，端口在 start() 时由系统分配。
 * 收到 SDK 的 POST（表单字段 data 与 access_token）后：用 RSA 私钥从 access_token 解出 AES 密钥，
 * 再用它解出 data（"k=v&...&sign=..."），按发来的内容回答：
 *   index.php/msdk/init                   -> 所发 gameid 的 SDK 信息（页面地址都在本服务下，setSdkInfo 可改字段），缺 gameid 时回答错误
 *   index.php/msdk/game_data              -> 记下角色数据（gameData）
 *   index.php/msdk/update_user_game_time  -> 按 username 记下 online_duration（onlineDuration）
 *   index.php/msdk/get_user_certification -> 实名认证字段（setCertification 可按用户或全局设置）及记下的 online_duration
 * GET 任意路径回答 200 "ok"（域名轮询以此判断可用）。
 * RSA 密钥对为本项目生成，公钥在 com.sy277.sdk.encrypt.RSAEncrypt.pub，私钥只在这里。
 */
package com.sy277.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts each POST into a parameter map (form, then decrypt), dispatches it on the path in
 * answer, and always replies with HTTP 200. Failures come back as a JSON body with state "error"
 * rather than as an HTTP error status. The handler runs on the server's own thread, and it shares
 * gameData, onlineDuration and the setter-backed maps with the test thread. Those maps are
 * concurrent collections, so the setters can be called before or after start. url(), and so every
 * init answer, needs start() to have run first, because the port is known only once the server is
 * bound.
 */
public class PlatformServer {
    /** RSA 私钥（PKCS#8，Base64），与 RSAEncrypt.pub 成对 */
    private static final String PRIVATE_KEY = "MIICfKLMDMONOalbwctO2p7XQGDFESYNZcYhjaKrNlAQFcUWVI1H7GGVZ3lcpv+gXBU4q2Lb67t5ycvSaLAa/81jNhtWf84j"
            + "U5hME/k8W4cgsjTLgModxv2Uv64jKcdM4y1tpEkalEprSbJjBWA2CSyYqIQtvSnK57w6kZvsY/binhvw8sNDv1Jv2QmGCpVF"
            + "DPPeaKWTdYMNJjBAY8OaQk/YzVgOOnXXHOBTqQDAjlotX6vaA8+92IyDU3XHVDHROe4LJJC6N+7bSFUMq/FeWuFC2vqQp+NF"
            + "T9HpYHwnNtMS2tB+JPPSLAxtA4iT0H0etFo/NdB7AjWOUPSfcPu4ivAGVULl5rXT82I9WKovIM1f/AIXVQzy64NnVSO2xiG6"
            + "oQczoNJJYgNkvWFLoRTAVQSnq3B6N4D/C6B+9Z0VPwUjTCkgSBaUnkDSrpTSteSkRqPSIzagaN3J9Uv/gw1I+BQMLqgSgtsm"
            + "PDK1IHc/8naTAuCE2UY1ms11/hood5yhJ9SA4UseY3ArpIl+UZB1Bl4PqO7CyBwf1djOj4Z1nf2AlLsI9Wa6SkLh2/41HAY0"
            + "DA/6ExTQU1JMD36FDkfyCO+8fQu0QbmrgI3EHHsUEnXnnlLO0tU3Dhr5Ba9X4QlvuYkMcUdd4k4ObNIu88GFJHC4No5txPLH"
            + "ALUV5PYiNhtQKAAAGsf/ccZdaROOuRPVvFcozCLqnkMZ/AyiyBNSRi6XTRVaD+xXC1y5iPJAuaVLcxSazS+2tm2IEJDsnLB3"
            + "Vni6T74nSOwhtYmUrN/vX02xb3nl/CTOOH94Agl5KcwZgBailvY9WfIUrMXVv24f8lQf0FXwCERGW1lQ";

    /** game_data 收到的角色数据，按到达顺序 */
    public final List<Map<String, String>> gameData = new CopyOnWriteArrayList<>();
    /** update_user_game_time 记下的在线时长：username -> online_duration */
    public final Map<String, Integer> onlineDuration = new ConcurrentHashMap<>();

    /** get_user_certification 回答的字段：全局的值，及按 username 覆盖的值 */
    private final Map<String, Object> certification = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> userCertification = new ConcurrentHashMap<>();
    /** init 回答里由 setSdkInfo 改过的字段 */
    private final Map<String, Object> sdkInfoFields = new ConcurrentHashMap<>();

    private HttpServer server;

    public PlatformServer() {
        certification.put("is_check_idcard", 2);
        certification.put("max_time", 5400);
        certification.put("open_time_limit", 0);
        certification.put("between_time", "22-8");
        certification.put("description", "");
        certification.put("description_2", "");
    }

    /**
     * 设置 get_user_certification 回答的一个字段；username 为 null 时对所有用户生效
     */
    public void setCertification(String username, String name, Object value) {
        if (username == null) {
            certification.put(name, value);
        } else {
            userCertification.computeIfAbsent(username, k -> new ConcurrentHashMap<>()).put(name, value);
        }
    }

    /**
     * 设置 init 回答（SDK 信息）的一个字段，如 is_trial、app_url
     */
    public void setSdkInfo(String name, Object value) {
        sdkInfoFields.put(name, value);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** 本服务的地址，作为 Constant.REQUEST_URL，以 / 结尾 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer = "ok";
        } else {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject result;
            try {
                result = answer(path, decrypt(form(body)));
            } catch (Exception e) {
                result = error("请求无法处理: " + e);
            }
            answer = result.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> params) throws Exception {
        String gameid = params.get("gameid");
        String username = params.get("username");
        switch (path) {
            case "index.php/msdk/init":
                if (gameid == null || gameid.isEmpty() || "null".equals(gameid)) {
                    return error("gameid不能为空");
                }
                return ok("init success", sdkInfo(params));
            case "index.php/msdk/game_data":
                gameData.add(params);
                return ok("game data saved", null);
            case "index.php/msdk/update_user_game_time":
                onlineDuration.put(username, Integer.parseInt(params.get("online_duration")));
                return ok("game time saved", null);
            case "index.php/msdk/get_user_certification":
                JSONObject data = new JSONObject(certification);
                Map<String, Object> own = userCertification.get(username);
                if (own != null) {
                    for (Map.Entry<String, Object> e : own.entrySet()) {
                        data.put(e.getKey(), e.getValue());
                    }
                }
                Integer duration = onlineDuration.get(username);
                data.put("info", new JSONObject().put("online_duration", duration == null ? 0 : duration));
                return ok("", data);
            default:
                return error("unknown path: " + path);
        }
    }

    /** init 回答的 SDK 信息：SDKInfoBean.parse 读的字段 */
    private JSONObject sdkInfo(Map<String, String> params) throws Exception {
        String gameid = params.get("gameid");
        JSONObject info = new JSONObject();
        info.put("gameid", gameid);
        info.put("gamename", "游戏" + gameid);
        info.put("appid", params.get("appid"));
        // 相对地址，SDK 在前面加 REQUEST_URL；login_url 后面 SDK 会接 &isEmulator=
        info.put("login_url", "index.php/msdk/login?gameid=" + gameid);
        info.put("pay_url", "index.php/msdk/pay");
        info.put("close_url", "index.php/msdk/close");
        info.put("buoy_url", "index.php/msdk/buoy");
        info.put("usercenter_url", "index.php/msdk/usercenter");
        info.put("is_trial", 0);
        info.put("trial_url", url() + "index.php/msdk/trial?gameid=" + gameid);
        info.put("trial_icon", "");
        info.put("is_show_buoy", "1");
        info.put("buoy_icon_remote", 0);
        info.put("buoy_icon_left", "");
        info.put("buoy_icon_right", "");
        info.put("buoy_icon_top", "");
        info.put("buoy_icon_bottom", "");
        info.put("buoy_iocn", "");
        info.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        info.put("andsversion", "1.0");
        info.put("andsvscode", 1);
        info.put("down_url", "");
        info.put("is_show_banner", "1");
        info.put("is_show_help", "1");
        info.put("andspackagename", "[]");
        info.put("app_name", "");
        info.put("app_icon", "");
        info.put("app_url", "");
        info.put("app_package_list", new JSONArray());
        info.put("request_url", new JSONArray().put(url()));
        info.put("user_share", "");
        for (Map.Entry<String, Object> e : sdkInfoFields.entrySet()) {
            info.put(e.getKey(), e.getValue());
        }
        return info;
    }

    /** access_token -> AES 密钥；data -> "k=v&...&sign=.." 的各项 */
    private Map<String, String> decrypt(Map<String, String> form) throws Exception {
        byte[] rsa = base64Twice(form.get("access_token"));
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, key);
        byte[] aesKey = rsaCipher.doFinal(rsa);

        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        String text = new String(aesCipher.doFinal(base64Twice(form.get("data"))), StandardCharsets.UTF_8);

        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return params;
    }

    /** SDK 对密文做了两次 Base64 */
    private static byte[] base64Twice(String s) {
        Base64.Decoder decoder = Base64.getDecoder();
        return decoder.decode(decoder.decode(s));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject ok(String msg, JSONObject data) throws Exception {
        JSONObject object = new JSONObject().put("state", "ok").put("msg", msg);
        if (data != null) {
            object.put("data", data);
        }
        return object;
    }

    private static JSONObject error(String msg) {
        Map<String, Object> object = new HashMap<>();
        object.put("state", "error");
        object.put("msg", msg);
        return new JSONObject(object);
    }
}
