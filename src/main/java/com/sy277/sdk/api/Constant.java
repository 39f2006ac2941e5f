/*
 * Holds the SDK's shared static settings: version and platform strings, two host-name lists, the
 * base request URL and domain, and relative endpoint paths. The paths carry no leading slash
 * because REQUEST_URL already ends in one. Most fields are not final, so code can reassign them at
 * run time.
 */
package com.sy277.sdk.api;

public class Constant {
    public static final String SDK_VERSION = "v9.0";
    private static final String SDK_VERSION_TAG = "msdk";
    public static final String SDK_PLATFORM = "gamebox";
    public static String[] HTTPS_URLS = {"gamebox.example", "alpha-games.example", "beta-games.example"};
    public static String[] HTTP_URLS = {"gamma-games.example", "delta-games.example", "epsilon-games.example"};

    public static String REQUEST_URL = "https://sdk.gamebox.example/";
    /**
     * Copies SDK_PLATFORM once, when the class loads, so reassigning either field later does not
     * change the other.
     */
    public static String REQUEST_DOMAIN = Constant.SDK_PLATFORM;
    public static String INIT = "index.php/msdk/init";
    public static String REFRESH_GAME_DATA = "index.php/msdk/game_data";
    public static String BUOY_INFO = "index.php/msdk/get_buoy_info";

    public static boolean IS_TOUTIAOSDK_INITED = false;

    //    实名认证相关
    public static String GET_USER_CERTIFICATION = "index.php/msdk/get_user_certification";
    public static String UPDATE_USER_GAME_ONLINE = "index.php/msdk/update_user_game_time";
    public static String CERTIFICATION_PAGE = "index.php/msdk/certification_page";

}
