/*
 * Carries the user, session, server and role values for a game-data report, and checks them in
 * checkGameData. Fields start at defaults: server 1, role "0", level 0 and op 0. An untouched
 * instance therefore fails, since username and token are empty and op 0 is out of range.
 * checkGameData also normalises while it checks: it may rewrite role_id, servername and role_name.
 * Read those fields after calling it.
 */
package com.sy277.sdk.model;

import android.text.TextUtils;

import com.sy277.sdk.utils.L;

public class GameDataParams {
    private String username = "";// 平台用户ID
    private String token = "";// 登陆会话token
    /**
     * The default of 1 is the value that makes servername required in checkGameData.
     */
    private int serverid = 1;// 游戏分区ID

    private String servername = "";// 游戏分区名称  serverid为1此项为必填！
    private String role_id = "0";// 玩家角色ID  默认为0

    private String role_name = "";

    private int game_level = 0;// 玩家角色等级 默认为0

    private int op = 0;// 1角色登陆（创建角色会触发登陆） 2角色升级 3退出游戏

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public int getGame_level() {
        return game_level;
    }

    public void setGame_level(int game_level) {
        this.game_level = game_level;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    /**
     * Stops at the first failing rule and logs it through L.e. Rules run in this order: server id,
     * server name, role id/name, username, token, level, op. Only a fully passing object returns
     * true.
     */
    public boolean checkGameData(){
        if(serverid <=0){
            L.e("reFreshGameData : serverid不能为0！");
            return false;
        }
        if(serverid == 1 && TextUtils.isEmpty(servername)){
            L.e("reFreshGameData : serverid为1时，servername必填！");
            return false;
        }
        // A null role_id becomes "0", and any "0" role then needs a non-empty role_name. For
        // example, role_id null with role_name "" is rewritten to "0" and then rejected.
        if(role_id == null || "0".equals(role_id)){
            role_id = "0";
            if(TextUtils.isEmpty(role_name)) {
                L.e("reFreshGameData : role_id为0时，role_name必填！");
                return false;
            }
        }
        if(TextUtils.isEmpty(username)) {
            L.e("reFreshGameData : username必填！");
            return false;
        }
        if(TextUtils.isEmpty(token)) {
            L.e("reFreshGameData : token必填！");
            return false;
        }
        // Null names become "" here, after the required-field checks have passed.
        if(TextUtils.isEmpty(servername)) {
            servername = "";
        }
        if(TextUtils.isEmpty(role_name)) {
            role_name = "";
        }
        if(game_level < 0){
            L.e("reFreshGameData : game_level不能为负数！");
            return false;
        }
        // Only 1, 2 or 3 pass. The default 0 is rejected, so op must be set explicitly.
        if(op<1||op>3){
            L.e("reFreshGameData : op只能为1,2,3！");
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "GameDataParams{" +
                "username='" + username + '\'' +
                ", token='" + token + '\'' +
                ", serverid=" + serverid +
                ", servername='" + servername + '\'' +
                ", role_id=" + role_id +
                ", role_name='" + role_name + '\'' +
                ", game_level=" + game_level +
                ", op=" + op +
                '}';
    }
}
