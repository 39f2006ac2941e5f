// Stand-in for the ZhiPian cloud host's message SDK (com.xcloudplay.messagesdk): a message from the host.
package com.xcloudplay.messagesdk.entity;

public class MessageInfo {
    public String message;
}
