package com.sy277.sdk.core;

/**
 * 游戏统计能力类（采用第三方统计） **暂时预留
 */
public class Analytics extends Core {

    /**
     * 创建角色统计
     *
     * @param role_name 角色名
     */
    public void onGameCreateRole(String role_name) {
    }

    /**
     * 升级统计
     *
     * @param role_name 角色名
     * @param level     等级
     */
    public void onGameRoleUpLevel(String role_name, int level) {
    }

    /**
     * 自定义事件
     *
     * @param sEvent        事件ID
     * @param sEventContent 事件内容
     */
    public void onGameEvent(String sEvent, String sEventContent) {
    }
}
