/*
 * Defines the message channel's error codes and the Role enum, which maps each channel role to the
 * string it carries on the wire. Role.who converts such a string back to a Role.
 */
package com.bytedance.vemsgchannel.api;

/**
 * 常量类
 */
public class Constant {
    /**
     * 消息通道错误码-发送成功
     */
    public static final int CODE_SEND_SUCCESS = 0;
    /**
     * 消息通道错误码-发送失败
     */
    public static final int ERROR_CODE_SEND_FAILED = 3;
    /**
     * 消息通道错误码-非云运行环境
     */
    public static final int ERROR_CODE_NOT_CLOUD_RUNTIME = 4;
    /**
     * 消息通道错误码-消息通道连接验证失败
     */
    public static final int ERROR_CODE_CONNECT_VERIFY_FAILED = 5;
    /**
     * 消息通道错误码-数据流通道中断
     */
    public static final int ERROR_CODE_STREAM_INTERRUPTED = 6;
    /**
     * 消息通道错误码-消息通道数据格式错误
     */
    public static final int ERROR_CODE_MESSAGE_FORMAT = 7;
    /**
     * 消息通道错误码-消息通道连接异常
     */
    public static final int ERROR_CODE_CONNECT_FAILED = 1;

    /**
     * 消息通道角色
     */
    public enum Role {
        /**
         * 推流端
         */
        CLIENT("client"),
        /**
         * 渲染端
         */
        GAME("game"),
        /**
         * 系统事件
         */
        SYSTEM("system");

        /**
         * This is the wire string that Role.who matches against, and AidlDataHandler.sendMessageTo
         * sends it as the from and to values.
         */
        public final String desc;

        Role(String desc) {
            this.desc = desc;
        }

        /**
         * Compares the input with each role's desc using exact, case-sensitive equals; "game"
         * gives GAME, but "Game", any unknown string, or null gives null, so callers must handle a
         * missing role.
         */
        public static Role who(String role) {
            if (CLIENT.desc.equals(role)) {
                return CLIENT;
            } else if (GAME.desc.equals(role)) {
                return GAME;
            } else if (SYSTEM.desc.equals(role)) {
                return SYSTEM;
            }
            return null;
        }
    }
}
